package ru.weltarel.wolfy.tv.vlc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;

/**
 * Viewing statistics of one channel: while started, the channel and report id go to the
 * statistics collector at once and then every STATISTIC_SEND_PERIOD_MINUTES, as long as the
 * portal setting reports_enabled is 1. The setting is read at every push, so a change takes
 * effect at the next one.
 */
public class ReportsPush {

    private static final long PUSH_PERIOD_MILLIS = AppVariables.STATISTIC_SEND_PERIOD_MINUTES * 60 * 1000L;

    private final Context context;
    private final String channelId;
    private final String reportId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started = false;

    private final Runnable pushTask = new Runnable() {
        @Override
        public void run() {
            if (isReportsEnabled()) {
                new ReportPushRequest(context, channelId, reportId).execute(AppVariables.getStatisticCollectorUrl());
            }
            handler.postDelayed(this, PUSH_PERIOD_MILLIS);
        }
    };

    public ReportsPush(Context context, String channelId, String reportId) {
        // The application context, so a push still due does not hold the screen.
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.reportId = reportId;
    }

    /**
     * Does nothing while already started, so the period is not restarted by repeated calls.
     */
    public void startReportsPush() {
        if (started) {
            return;
        }
        started = true;
        pushTask.run();
    }

    public void stopReportsPush() {
        started = false;
        handler.removeCallbacks(pushTask);
    }

    private static boolean isReportsEnabled() {
        Bundle portalSettings = AppVariables.getPortalSettings();
        return portalSettings != null && portalSettings.getInt(AppVariables.PORTAL_SETTINGS_REPORTS_ENABLED, 0) == 1;
    }

    /**
     * One push. The answer only carries an error code, which is logged when it is not 0.
     */
    private static class ReportPushRequest extends AsyncGetJsonInputStreamParse<String, Void, Integer> {
        private final String channelId;
        private final String reportId;

        ReportPushRequest(Context context, String channelId, String reportId) {
            super(context);
            this.channelId = channelId;
            this.reportId = reportId;
        }

        @Override
        protected Map<String, String> buildGetRequestParams() {
            Map<String, String> params = sessionParams();
            params.put(context.getString(R.string.channelIdParamName), channelId);
            params.put(context.getString(R.string.reportIdParamName), reportId);
            return params;
        }

        /**
         * The "error" value of the answer object; an answer without one counts as 0.
         */
        @Override
        protected Integer parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
            int error = 0;
            JsonParser jp = new JsonFactory().createParser(inputStream);
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                return -1;
            }
            while (jp.nextToken() == JsonToken.FIELD_NAME) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();
                if ("error".equals(fieldName)) {
                    error = jp.getValueAsInt(-1);
                } else {
                    jp.skipChildren();
                }
            }
            return error;
        }

        @Override
        protected void onPostExecute(Integer error) {
            super.onPostExecute(error);
            // null: the request failed (already logged by the base class)
            if (error != null && error != 0) {
                Logger.debugCapture("statistics push: error " + error);
            }
        }
    }
}
