/*
 * Shows a bottom sheet offering monthly and yearly subscriptions that the user cannot cancel, and
 * builds all of it in the constructor. It reads product details cached by the application's
 * BillingClientLifecycle, labels the controls with prices and any free-trial period, and starts
 * the billing flow for the chosen product. A second panel, reached through the remind-later link,
 * records in AppPreferences that the user understands and then closes the dialog. When
 * prefs.isGrandfathered() is true, the monthly offer and the terms links are hidden; otherwise the
 * email button and the remind-later link are hidden.
 */
package subscription;

import util.DebugLog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.gallevik.stashpass.R;
import com.gallevik.stashpass.billing.BillingClientLifecycle;
import com.gallevik.stashpass.billing.SubApp;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import prefs.AppPreferences;

public class StartupDialog extends BottomSheetDialog {

    public static final String TAG = StartupDialog.class.getSimpleName();

    public Activity activity;
    public BillingClientLifecycle billingLifecycle;
    public SkuDetails monthlySku;
    public SkuDetails yearlySku;
    public AppPreferences prefs;

    public LinearLayout mainLayout;
    public TextView titleView;
    public TextView descriptionView;
    public TextView monthLabel;
    public TextView yearLabel;
    public Button monthButton;
    public Button yearButton;
    public LinearLayout tosPpLayout;
    public TextView tosView;
    public TextView ppView;
    public TextView remindLaterView;
    public LinearLayout warningLayout;
    public TextView understandView;
    public Button emailButton;


    public StartupDialog(Context context) {
        super(context);

        this.prefs = new AppPreferences(context);
        // The context must be an Activity, or the cast throws; that activity then supplies the
        // inflater, the toasts and startActivity.
        this.activity = (Activity)context;
        // The application object must be a SubApp, which owns the shared billing lifecycle.
        this.billingLifecycle = ((SubApp)this.activity.getApplication()).getBillingLifecycle();

        View rootView = this.activity.getLayoutInflater().inflate(R.layout.activity_purchase_popup, null);
        setContentView(rootView);
        // Because the sheet is not cancelable, back presses and outside touches leave it open; the
        // only dismiss in this class is in the understand handler.
        setCancelable(false);

        // When no details are cached, both SKUs stay null and each purchase button only shows an
        // error toast.
        if(this.billingLifecycle.skuDetails.getValue() != null) {
            this.monthlySku = this.billingLifecycle.skuDetails.getValue().get("submonthstashplus1");
            this.yearlySku = this.billingLifecycle.skuDetails.getValue().get("subyearstashplus1");
        }

        mainLayout = rootView.findViewById(R.id.sub_popup_main);
        warningLayout= rootView.findViewById(R.id.sub_popup_warning);
        titleView = rootView.findViewById(R.id.sub_popup_title);
        descriptionView = rootView.findViewById(R.id.sub_popup_description);
        monthLabel = rootView.findViewById(R.id.sub_popup_month_lbl);
        yearLabel = rootView.findViewById(R.id.sub_popup_year_lbl);
        monthButton = rootView.findViewById(R.id.sub_popup_month_btn);
        emailButton = rootView.findViewById(R.id.sub_popup_email_btn);
        yearButton = rootView.findViewById(R.id.sub_popup_year_btn);
        tosPpLayout = rootView.findViewById(R.id.sub_popup_tos_pp_view);
        tosView = rootView.findViewById(R.id.sub_popup_tos);
        ppView = rootView.findViewById(R.id.sub_popup_pp);
        remindLaterView = rootView.findViewById(R.id.sub_remind_later);
        understandView = rootView.findViewById(R.id.sub_i_understand);

        // This trial label is only provisional: whenever a monthly SKU exists, the block further
        // down always sets monthLabel again.
        if (this.monthlySku != null) {
            monthLabel.setText(DebugLog.startBuilder("30 day trial, then").append(this.monthlySku.getPrice()).append(" / Month").toString());
        }
        if (this.yearlySku != null) {
            yearButton.setText(DebugLog.startBuilder("Subscribe for ").append(this.yearlySku.getPrice()).append(" / Year").toString());
        }

        // Each purchase button wraps its single SkuDetails in BillingFlowParams. The
        // handler reads the SKU field when clicked, so the null check there chooses between the
        // toast and the billing flow.
        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(monthlySku == null) {
                    Toast.makeText(activity, "Play Store error!", Toast.LENGTH_SHORT).show();
                } else {
                    BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(monthlySku).build();
                    billingLifecycle.launchBillingFlow(activity, params);
                }
            }
        });

        // The catch turns the case where no activity can take the send intent into a toast instead
        // of a crash.
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "All-Access Code");
                intent.putExtra(Intent.EXTRA_TEXT   , "I would like to redeem the All-Access code to continue using Stash for free. Please send code to this email address.");
                try {
                    activity.startActivity(Intent.createChooser(intent, "Select app to send email:"));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(yearlySku == null) {
                    Toast.makeText(activity, "Play Store error!", Toast.LENGTH_SHORT).show();
                } else {
                    BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(yearlySku).build();
                    billingLifecycle.launchBillingFlow(activity, params);
                }
            }
        });

        tosView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              Uri uri = Uri.parse("https://app.example/pages/terms-of-service");
              Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
              activity.startActivity(intent2);
          }
        });

        ppView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              Uri uri = Uri.parse("https://app.example/policies/privacy-policy");
              Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
              activity.startActivity(intent2);
          }
        });

        remindLaterView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // Swaps the offer panel for the warning panel inside the same dialog; nothing is
              // stored until the understand link is tapped.
              mainLayout.setVisibility(View.GONE);
              warningLayout.setVisibility(View.VISIBLE);
          }
        });

        understandView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // The flag is committed through AppPreferences' editor before the sheet is
              // dismissed, so it is written even though the dialog goes away at once.
              prefs.editor.putBoolean("existingUserUnderstands", true);
              prefs.editor.commit();
              StartupDialog.this.dismiss();
          }
        });


        // stays null when only the trial text is shown or nothing is to be changed
        String month = null;
        if(this.monthlySku == null) {
            // If IsFreeTrailUsed is set in the shared preferences, the label offers plain monthly
            // pricing and the button text is replaced.
            if(AppPreferences.sharedPreferences.getBoolean("IsFreeTrailUsed", false)) {
                monthLabel.setText("Choose a monthly subscription:");
                month = "Subscribe for $ / Month";
            }
        } else {
            if(AppPreferences.sharedPreferences.getBoolean("IsFreeTrailUsed", false)) {
                monthLabel.setText("Choose a monthly subscription:");
                month = "Subscribe for "+this.monthlySku.getPrice()+" / Month";
            } else {
                // Both values are read with optString, and an empty period leads to the
                // plain-price branch below.
                String period = this.monthlySku.getFreeTrialPeriod();
                String introductoryPricePeriod = this.monthlySku.getIntroductoryPricePeriod();
                // trial periods are ISO 8601 durations such as P1W, P1W3D, P1M or P3D
                if(period.length() != 0) {
                    int i;
                    String[] dwmv ;
                    // For example, P1W3D becomes 1W3D and splits on W into 1 and 3D, giving 1 * 7
                    // + 3 = 10 days. P2W splits to just 2 because split drops trailing empty
                    // strings, so days stays 0.
                    if(period.contains("W")) {
                        String pre = (period.replace("P", ""));
                        dwmv = pre.split("W");
                        int temp = 0;
                        int days = 0;
                        if(dwmv.length!=0) {
                            temp = Integer.parseInt(dwmv[0]);
                            if(dwmv.length==2) {
                                days = Integer.parseInt(dwmv[1].replace("D", ""));
                            }
                        }
                        i = temp * 7 + days;
                        monthLabel.setText(i + " day trial, then " + this.monthlySku.getPrice() + " / Month");
                    } else if(period.contains("M")){
                        String pre = (period.replace("P", ""));
                        dwmv = pre.split("M");
                        if(dwmv.length!=0) i = Integer.parseInt(dwmv[0]);
                        else i = 0;
                        monthLabel.setText(i + " month trial, then "+this.monthlySku.getPrice()+" / Month");
                    } else {
                        // Any other period is taken as days: P3D splits to 3 and reads as a 3 day
                        // trial. A part that is not a plain number makes parseInt throw
                        // NumberFormatException.
                        String pre = (period.replace("P", ""));
                        dwmv = pre.split("D");
                        if(dwmv.length!=0) i = Integer.parseInt(dwmv[0]);
                        else i = 0;
                        monthLabel.setText(i + " day trial, then "+this.monthlySku.getPrice()+" / Month");
                    }
                } else {
                    // With no trial period, this path behaves like the used-trial case and puts
                    // the plain monthly price on the button.
                    monthLabel.setText("Choose a monthly subscription:");
                    month = "Subscribe for "+monthlySku.getPrice()+" / Month";
                }
            }
        }
        // Only the plain-price paths set month, so the trial paths leave the button's layout text
        // and the year label as they were.
        if (month != null) {
            monthButton.setText(month);
            yearLabel.setText("Or an annual subscription and save:");
        }

        // Runs last, so in the grandfathered case its texts and visibility override everything set
        // above, including the year label.
        if(prefs.isGrandfathered()) {
            titleView.setText(R.string.isGrandFather_title);
            descriptionView.setText(R.string.isGrandFather_desc);
            monthLabel.setVisibility(View.GONE);
            monthButton.setVisibility(View.GONE);
            tosPpLayout.setVisibility(View.GONE);
            yearLabel.setText("Or start subscription:");
        } else {
            emailButton.setVisibility(View.GONE);
            remindLaterView.setVisibility(View.GONE);
        }
    }
}
