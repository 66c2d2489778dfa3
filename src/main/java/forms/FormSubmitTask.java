package forms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form-submission JSON body. The code names no endpoint, so the address is a setting: the
 * system property "forms.endpoint", else a receiver on this machine. The answer is ignored.
 */
public class FormSubmitTask implements Runnable {
    public static String endpoint = System.getProperty("forms.endpoint", "http://127.0.0.1:8080/forms/submit");

    public String json;

    public FormSubmitTask(String json) {
        this.json = json;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
