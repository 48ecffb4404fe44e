/*
 * Lists the names of the plazas for the event ID in the launching Intent. The plaza list comes
 * from a network task posted to SquareThread's handler and is filtered by feature ID. If the
 * manager has no user profile yet, loading one starts in parallel. A tap looks up the plaza at the
 * same position in mPlazas, passes its IDs with the user's ID to the manager's OnPlayListener, and
 * closes the screen.
 */
package jp.synotia.sdk;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * パーティ画面: イベントの広場を一覧し、選ばれた広場をOnPlayListenerに通知して閉じます
 */
public class NoahPartyActivity extends ListActivity {
    static final String EXTRA_EVENT_ID = "jp.synotia.sdk.EVENT_ID";
    static final String EXTRA_PARAMS = "jp.synotia.sdk.PARAMS";

    /**
     * Replaced by the fetched list on success; its order matches the adapter's rows, so a row
     * position indexes it directly.
     */
    private ArrayList<SquarePlazaInfo> mPlazas = new ArrayList<SquarePlazaInfo>();
    private ArrayAdapter<String> mAdapter;
    private SquareManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mAdapter);
        mManager = SquareManager.getInstance(getApplicationContext());

        // The profile is loaded only when missing; a failed load leaves it null, and the tap
        // handler then passes a null user ID.
        if (mManager.getUserProfile() == null) {
            SquareUserProfile.getProfile(getApplicationContext(), new OnFinishedListener<SquareUserProfile>() {
                @Override
                public void onFinished(int status, SquareUserProfile profile, String message) {
                    if (status == SquareManager.STATUS_SUCCESS) {
                        mManager.setUserProfile(profile);
                    }
                }
            });
        }

        // Compared with each plaza's feature ID below; when the extra is missing, only plazas
        // whose feature ID is -1 would be kept.
        final int eventId = getIntent().getIntExtra(EXTRA_EVENT_ID, -1);
        SquareThread.getHandler().post(new SquareNetworkTask<ArrayList<SquarePlazaInfo>>(getApplicationContext(), "hiroba list", null) {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.hirobaList(true, null, 0, 0, null);
            }

            @Override
            public ArrayList<SquarePlazaInfo> onNetworkResult(String content) {
                ArrayList<SquarePlazaInfo> plazas = new ArrayList<SquarePlazaInfo>();
                try {
                    JSONArray array = new JSONObject(content).getJSONArray("data_list");
                    for (int i = 0; i < array.length(); i++) {
                        SquarePlazaInfo plaza = SquarePlazaInfo.createFromJSON(array.getJSONObject(i));
                        // With eventId 5, a plaza of feature ID 5 is kept and one of feature ID 3
                        // is dropped.
                        if (plaza.getFeatureId() == eventId) {
                            plazas.add(plaza);
                        }
                    }
                } catch (JSONException e) {
                    SquareLog.e(false, e.getMessage(), e);
                    // After fail() is called, the plazas parsed before the bad entry are still
                    // returned.
                    fail(SquareManager.STATUS_NETWORK_ERROR, e.getMessage());
                }
                return plazas;
            }

            @Override
            public void onFinished(int status, ArrayList<SquarePlazaInfo> plazas, String message) {
                if (status != SquareManager.STATUS_SUCCESS) {
                    SquareLog.e("hiroba list failed: " + message);
                    return;
                }
                // mPlazas and the adapter are filled from the same list in the same order, which
                // keeps row positions and list indexes aligned.
                mPlazas = plazas;
                for (SquarePlazaInfo plaza : plazas) {
                    mAdapter.add(plaza.getName());
                }
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // No listener may be set, and then the screen just closes.
        NoahParty.OnPlayListener listener = mManager.getOnPlayListener();
        SquareUserProfile profile = mManager.getUserProfile();
        if (listener != null) {
            SquarePlazaInfo plaza = mPlazas.get(position);
            listener.onPlay(profile == null ? null : profile.getSquareId(), plaza.getId(), plaza.getRuleId());
        }
        // Finishes whether or not a listener was notified.
        finish();
    }
}
