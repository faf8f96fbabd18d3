/*
 * Serves as the test tool's home screen, where each text entry opens one tool activity. All four
 * sensor entries open SensorTestActivity, each with a different boolean extra naming its setup.
 * onCreate wires the click listeners, checks whether FingerprintEngineering can be built, and
 * starts the subscription service when label-image saving is on. onResume re-reads the capture
 * property and the test scene on every return and decides which tool entries are shown. The about
 * entry opens a dialog filled from InfoContainer.
 */
package com.ralvatra.optical.testtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.extension.util.FingerprintSystemProperties;
import com.ralvatra.optical.testtool.authenticatortest.AuthenticatorTestActivity;
import com.ralvatra.optical.testtool.authenticatortest.LabelImagePreferences;
import com.ralvatra.optical.testtool.heartrate.HeartRateActivity;
import com.ralvatra.optical.testtool.illuminationservice.IlluminationServiceActivity;
import com.ralvatra.optical.testtool.imagecollection.ImageCollectionActivity;
import com.ralvatra.optical.testtool.imagedemonstration.ImageDemonstrationActivity;
import com.ralvatra.optical.testtool.imageinjection.ImageInjectionActivity;
import com.ralvatra.optical.testtool.imagesubscription.ImageSubscriptionActivity;
import com.ralvatra.optical.testtool.imagesubscription.ImageSubscriptionService;
import com.ralvatra.optical.testtool.sensortest.SensorTestActivity;
import com.ralvatra.optical.testtool.utils.InfoContainer;

public class LauncherActivity extends Activity {

    /**
     * Cleared in onCreate if constructing FingerprintEngineering fails. onResume shows the tool
     * entries only while this stays true.
     */
    private boolean isEngineeringSupport = true;

    private TextView imageDemonstrationView;

    private TextView imageCollectionView;

    private TextView imageSubscriptionView;

    private TextView imageInjectionView;

    private TextView sensorTestView;

    private TextView sensorTwoRubberTestView;

    private TextView sensorConnectionTestView;

    private TextView sensorBarFilmTestView;

    private TextView authenticatorTestView;

    private TextView heartRateView;

    private TextView illuminationServiceView;

    /**
     * Refreshed from FingerprintSystemProperties.TEST_SCENE on each resume. Any value above zero
     * keeps the tool entries hidden.
     */
    private int testScene;

    private TextView aboutView;

    /**
     * Raw value of the ICTA capture property. Only "1", compared without regard to case, counts as
     * enabled.
     */
    private String isICTASupportEnabled = "";

    /**
     * Building this object in onCreate is what decides isEngineeringSupport.
     */
    private FingerprintEngineering mFingerprintEngineering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLog.d("onCreate");
        isICTASupportEnabled = SystemProperties.get("persist.vendor.fpc.icta.capture.enable");
        setContentView(R.layout.activity_launcher);

        // Catching Throwable rather than Exception means errors thrown by the constructor also
        // just mark engineering support as absent, instead of crashing the launcher.
        try {
            mFingerprintEngineering = new FingerprintEngineering();
        } catch (Throwable t) {
            isEngineeringSupport = false;
        }

        // When label-image saving is on, the subscription service is started with the preview
        // preference as an extra keyed by a string resource. This is a plain startService call,
        // unlike the boot receiver's foreground start.
        if (LabelImagePreferences.isSaveEnabled(this)) {
            Intent startIntent = new Intent(this, ImageSubscriptionService.class);
            FLog.d("11111111111", "startImageSaveService :");
            startIntent.setAction("com.ralvatra.imagesubscription.start");
            startIntent.putExtra(getString(R.string.prefs_auth_image_preview), LabelImagePreferences.isPreviewEnabled(this));
            startService(startIntent);
        }

        imageDemonstrationView = findViewById(R.id.image_demonstration_text);
        imageDemonstrationView.setOnClickListener(v -> launchActivityByClass(ImageDemonstrationActivity.class));

        imageCollectionView = findViewById(R.id.image_collection_text);
        imageCollectionView.setOnClickListener(v -> launchActivityByClass(ImageCollectionActivity.class));

        imageSubscriptionView = findViewById(R.id.image_subscription_text);
        imageSubscriptionView.setOnClickListener(v -> launchActivityByClass(ImageSubscriptionActivity.class));

        imageInjectionView = findViewById(R.id.image_injection_text);
        imageInjectionView.setOnClickListener(v -> launchActivityByClass(ImageInjectionActivity.class));

        authenticatorTestView = findViewById(R.id.authenticator_test_text);
        authenticatorTestView.setOnClickListener(v -> launchActivityByClass(AuthenticatorTestActivity.class));

        sensorTestView = findViewById(R.id.sensor_test_text);
        // The setup name is used as the extra key with value true. For example, the two-rubber
        // entry delivers "TwoRubberSetup" = true to SensorTestActivity.
        sensorTestView.setOnClickListener(v -> launchActivityByClassWithExtra(SensorTestActivity.class, "ThreeRubberSetup"));

        sensorTwoRubberTestView = findViewById(R.id.sensor_two_rubber_test_text);
        sensorTwoRubberTestView.setOnClickListener(v -> launchActivityByClassWithExtra(SensorTestActivity.class, "TwoRubberSetup"));

        sensorConnectionTestView = findViewById(R.id.sensor_connection_test_text);
        sensorConnectionTestView.setOnClickListener(v -> launchActivityByClassWithExtra(SensorTestActivity.class, "ConnectionSetup"));

        sensorBarFilmTestView = findViewById(R.id.sensor_bar_film_test_text);
        sensorBarFilmTestView.setOnClickListener(v -> launchActivityByClassWithExtra(SensorTestActivity.class, "BarFilmSetup"));

        heartRateView = findViewById(R.id.heart_rate_text);
        heartRateView.setOnClickListener(v -> launchActivityByClass(HeartRateActivity.class));

        illuminationServiceView = findViewById(R.id.illumination_service_text);
        illuminationServiceView.setOnClickListener(v -> launchActivityByClass(IlluminationServiceActivity.class));

        // Hides the tool entries right away, before the first resume. onResume then repeats the
        // decision with the test scene and engineering support also taken into account.
        if (!isICTASupportEnabled.equalsIgnoreCase("1")) {
            imageDemonstrationView.setVisibility(View.GONE);
            imageCollectionView.setVisibility(View.GONE);
            imageSubscriptionView.setVisibility(View.GONE);
            imageInjectionView.setVisibility(View.GONE);
            authenticatorTestView.setVisibility(View.GONE);
            heartRateView.setVisibility(View.GONE);
            illuminationServiceView.setVisibility(View.GONE);
        }

        aboutView = findViewById(R.id.about_text);
        aboutView.setOnClickListener(this::onAboutClick);
    }

    @Override
    public void onResume() {
        FLog.d("onResume");
        // Both values are re-read here, so property changes made while the activity was in the
        // background take effect when the user returns.
        testScene = FingerprintSystemProperties.TEST_SCENE.get();
        isICTASupportEnabled = SystemProperties.get("persist.vendor.fpc.icta.capture.enable");
        super.onResume();
        // There are three outcomes. If the property is not "1", seven tool entries are hidden. If
        // it is "1", engineering is supported and the scene is 0 or less, those entries plus
        // sensorTestView are shown. Otherwise they are hidden; for example, property "1" with
        // scene 2 hides them. The other three sensor entries keep their layout visibility in every
        // case.
        if (!isICTASupportEnabled.equalsIgnoreCase("1")) {
            imageDemonstrationView.setVisibility(View.GONE);
            imageCollectionView.setVisibility(View.GONE);
            imageSubscriptionView.setVisibility(View.GONE);
            imageInjectionView.setVisibility(View.GONE);
            authenticatorTestView.setVisibility(View.GONE);
            heartRateView.setVisibility(View.GONE);
            illuminationServiceView.setVisibility(View.GONE);
        } else if (isEngineeringSupport && testScene <= 0) {
            imageDemonstrationView.setVisibility(View.VISIBLE);
            imageCollectionView.setVisibility(View.VISIBLE);
            sensorTestView.setVisibility(View.VISIBLE);
            imageInjectionView.setVisibility(View.VISIBLE);
            imageSubscriptionView.setVisibility(View.VISIBLE);
            authenticatorTestView.setVisibility(View.VISIBLE);
            heartRateView.setVisibility(View.VISIBLE);
            illuminationServiceView.setVisibility(View.VISIBLE);
        } else {
            imageDemonstrationView.setVisibility(View.GONE);
            imageCollectionView.setVisibility(View.GONE);
            imageSubscriptionView.setVisibility(View.GONE);
            imageInjectionView.setVisibility(View.GONE);
            authenticatorTestView.setVisibility(View.GONE);
            heartRateView.setVisibility(View.GONE);
            illuminationServiceView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates separate title and body layouts into an AlertDialog and fills four text fields from
     * a freshly read InfoContainer.
     */
    private void onAboutClick(View v) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View aboutView = inflater.inflate(R.layout.dialog_about, null);
        View aboutTitle = inflater.inflate(R.layout.dialog_about_title, null);
        AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
        aboutDialog.setCustomTitle(aboutTitle);
        aboutDialog.setView(aboutView);

        final InfoContainer infoContainer = new InfoContainer();
        // readInfo runs before any getter, so the dialog shows current values rather than an empty
        // container.
        infoContainer.readInfo();

        TextView versionView = aboutView.findViewById(R.id.textVersion);
        TextView algoView = aboutView.findViewById(R.id.textAlgo);
        TextView sensorIdView = aboutView.findViewById(R.id.textHwID);
        TextView moduleView = aboutView.findViewById(R.id.textModuleType);
        versionView.setText(infoContainer.getVersion());
        algoView.setText(infoContainer.getAlgoVersion());
        // The hardware ID is shown with a "0x" prefix added here.
        sensorIdView.setText("0x" + infoContainer.getHwID());
        moduleView.setText(infoContainer.getModuleType());
        AlertDialog alertDialog = aboutDialog.create();
        alertDialog.show();
    }

    private void launchActivityByClass(Class<?> cls) {
        final Intent intent = new Intent(this, cls);
        // With SINGLE_TOP, if the target activity is already on top of the task it receives the
        // intent through onNewIntent instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void launchActivityByClassWithExtra(Class<?> cls, String extra) {
        final Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(extra, true);
        startActivity(intent);
    }
}
