/*
 * Device stand-in for tests, not part of the app: NfcA for tags made by SimCard. Every call the
 * app makes on NfcA goes to the simulated card (the platform's NFC service does not exist under
 * Robolectric). Register with @Config(shadows = ShadowSimNfcA.class).
 */
package cardsim;

import android.nfc.tech.NfcA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcA.class)
public class ShadowSimNfcA extends ShadowBasicTagTechnology {
    @RealObject
    private NfcA realNfcA;
    private boolean connected;

    private SimCard card() {
        return SimCard.forTag(realNfcA.getTag());
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        card().connect(realNfcA.getTag());
        connected = true;
    }

    /** As the platform does: frees the tag and re-selects it (authentication ends). */
    @Override
    @Implementation
    protected void close() {
        connected = false;
        card().close(realNfcA.getTag());
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        return connected && card().isPresent(realNfcA.getTag());
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return card().transceive(realNfcA.getTag(), data);
    }

    @Implementation
    protected void setTimeout(int timeout) {
    }
}
