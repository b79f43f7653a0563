/*
 * Shows a screen for writing a comment on the interactive topic passed in the launching intent. It
 * shows the remaining character count as the user types, and a smiley picker appends smiley text
 * to the input. Confirm sets an OK result and starts PostComment, which POSTs the topic id, title,
 * version, device id and comment, parses the XML reply and reduces the outcome to one of four
 * status codes. onPostExecute then shows a toast and closes the screen, except when the comment
 * was empty. The click listeners and mTopic are set up in initUI, which onCreate runs.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.paper.PaperSubscribeManager;
import com.obvirio.epaper.util.SmileyParser;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 留言评论界面 为各个单页拥有
 */
public class SubPostCommentActivity extends Activity {
    // 输入的限制
    private final int INPUT_LIMIT = 140;
    TextView mPostCommentTips = null;
    EditText mPostCommentInput = null;
    // 发表评论成功和失败
    private final int POST_COMMENT_SUCCESS = 0;
    /**
     * These codes are what doInBackground returns and what onPostExecute switches on, so a new
     * outcome needs a value here and a case there.
     */
    private final int POST_COMMENT_FAIL_NO_DATA = 1;
    private final int POST_COMMENT_FAIL_NETWORK_ERROR = 2;
    private final int POST_COMMENT_FAIL_PARSER_XML = 3;
    /**
     * One listener handles all three buttons by view id; clicks from anything that is not a Button
     * are logged and ignored.
     */
    View.OnClickListener onClickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!(v instanceof Button)) {
                Log.w("The view be clicked is not button");
                return;
            }
            if (v.getId() == R.id.postComment_confirm) {
                String inputText = mPostCommentInput.getText().toString();
                // The OK result is set before the post runs, so the caller receives POST_RESULT_OK
                // whether or not the post later succeeds.
                setResult(SubInteractInfoActivity.POST_RESULT_OK);
                // The task's constructor shows the progress dialog at once on the UI thread,
                // before doInBackground starts.
                new PostComment(SubPostCommentActivity.this).execute(inputText);
            } else if (v.getId() == R.id.postComment_cancel) {
                setResult(SubInteractInfoActivity.POST_RESULT_CANCEL);
                finish();
            } else if (v.getId() == R.id.add_smiley) {
                showSmileyDialog();
            }
        }
    };
    /**
     * Filled from the intent extras in initUI and read later on the background thread for the
     * topic id and title.
     */
    private InteractiveTopic mTopic;
    private final TextWatcher commentTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onUserInteraction();

            // The count uses the whole field, not the changed range: with 100 characters, 140 -
            // 100 leaves 40; with 150 characters the result is -10, clamped to 0, so the tip never
            // shows a negative number.
            int left = INPUT_LIMIT - mPostCommentInput.getText().length();
            left = left < 0 ? 0 : left;
            String tips = String.format(getResources().getString(R.string.post_comment_tips), left);
            mPostCommentTips.setText(tips);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private AlertDialog mSmileyDialog;

    /**
     * 初始化界面
     */
    private void initUI() {
        setContentView(R.layout.sub_post_comment);
        Bundle bundle = getIntent().getExtras();
        // A missing extras bundle or topic raises the NullPointerException caught below. finish()
        // only schedules closing, so the view lookups after the catch still run.
        try {
            mTopic = (InteractiveTopic) bundle.getSerializable("key_interact_topic_info");
            TextView title = (TextView) findViewById(R.id.custom_title_bar);
            title.setText(mTopic.getTopicTitle());
        } catch (NullPointerException e) {
            ToastUtil.ToastShort(this.getBaseContext(), R.string.error_comment_topicnull);
            this.finish();
        }

        mPostCommentTips = (TextView) this.findViewById(R.id.postComment_tips);
        mPostCommentInput = (EditText) this.findViewById(R.id.postComment_input);
        mPostCommentInput.addTextChangedListener(commentTextWatcher);
        
        findViewById(R.id.add_smiley).setOnClickListener(onClickHandler);
        findViewById(R.id.postComment_confirm).setOnClickListener(onClickHandler);
        findViewById(R.id.postComment_cancel).setOnClickListener(onClickHandler);
    }

    /**
     * The dialog is built on the first call and cached in mSmileyDialog, so later calls only show
     * it again.
     */
    final void showSmileyDialog() {
        if (mSmileyDialog == null) {
            int[] icons = SmileyParser.DEFAULT_SMILEY_RES_IDS;
            String[] names = getResources().getStringArray(R.array.default_smiley_names);
            final String[] texts = getResources().getStringArray(R.array.default_smiley_texts);

            // Icons and texts are read by position in names, so each array needs at least as many
            // entries as names.
            final int amount = names.length;
            List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
            for (int i = 0; i < amount; i++) {
                Map<String, Object> entry = new HashMap<String, Object>();
                // 跳过图标重复的表情
                boolean duplicate = false;
                // Each icon is compared with every earlier one, so the first entry with a given
                // icon is kept and later ones are skipped.
                for (int j = 0; j < i; j++) {
                    if (icons[i] == icons[j]) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) {
                    continue;
                }

                entry.put("icon", icons[i]);
                entry.put("name", names[i]);
                entry.put("text", texts[i]);

                data.add(entry);
            }

            final SimpleAdapter adapter = new SimpleAdapter(this, data,
            		R.layout.smiley_menu_item,
                    new String[] { "icon", "name", "text" }, new int[] {
                    		R.id.smiley_icon, R.id.smiley_name, R.id.smiley_text });
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    // Only the ImageView is handled here, using the resource id stored under
                    // "icon". Returning false for the two TextViews lets SimpleAdapter apply its
                    // default text binding.
                    boolean result = false;
                    if (view instanceof ImageView) {
                        Drawable img = getResources().getDrawable(((Integer) data).intValue());
                        ((ImageView) view).setImageDrawable(img);
                        result = true;
                    }
                    return result;
                }
            });

            AlertDialog.Builder b = new AlertDialog.Builder(this);

            b.setTitle(getString(R.string.insert_smiley));
            b.setCancelable(true);
            b.setAdapter(adapter, new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialog, int which) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> smiley = (HashMap<String, Object>) adapter.getItem(which);
                    String text = (String) smiley.get("text");
                    // The smiley's text form is appended at the end of the input, not at the
                    // cursor, and the text watcher updates the remaining count.
                    mPostCommentInput.append(text);

                    dialog.dismiss();
                }
            });

            mSmileyDialog = b.create();
        }

        mSmileyDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }

    class PostComment extends AsyncTask<String, Void, Integer> {
        ProgressDialog pDialog = null;
        ConfigureManager mConfigureManager;
        PaperSubscribeManager mPaperSubscribeManager;

        public PostComment(Context context) {
            mConfigureManager = new ConfigureManager(context);
            mPaperSubscribeManager = new PaperSubscribeManager(context);
            pDialog = new ProgressDialog(context);
            // The cancel listener does nothing, so backing out of the cancelable dialog hides it
            // without stopping the task.
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            pDialog.setCancelable(true);
            pDialog.setMessage(getResources().getString(R.string.loading));
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            int result = POST_COMMENT_SUCCESS;
            String comment = params[0];
            // An empty or null comment is rejected before any network work is done.
            if (comment == null || comment.equals("")) {
                return POST_COMMENT_FAIL_NO_DATA;
            }

            NetworkRequest request = new NetworkRequest(SubPostCommentActivity.this);
            InputStream in = null;
            // Any exception while reading the topic, the version or the device id, while encoding,
            // or while connecting is reported as a network error.
            try {
                String id = mTopic.getTopicId();
                String name = mTopic.getTopicTitle();
                String ver = mConfigureManager.getVersion();
                String did = mPaperSubscribeManager.getNewUID();

                // 用户可输入的参数值需经 URL 编码，否则其中的 & 会破坏参数解析
                String requestURI = "http://msg.news-service.example/sjbmsg" + "/mncp/iapwis/review.do";
                // String.valueOf turns a null title into the text "null" before encoding. The id,
                // version and device id are appended without encoding.
                String requestParam = new StringBuilder("topicId=").append(id).append("&topicName=")
                        .append(URLEncoder.encode(String.valueOf(name), "UTF-8")).append("&ver=").append(ver)
                        .append("&did=").append(did)
                        .append("&comment=").append(URLEncoder.encode(comment, "UTF-8")).toString();

                in = request.buildConnectionPost(requestURI, requestParam.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("Exception occurs when post comment");
                return POST_COMMENT_FAIL_NETWORK_ERROR;
            }

            // A null stream from the request also counts as a network error.
            if (in == null) {
                Log.w("Exception occurs when post comment");
                result = POST_COMMENT_FAIL_NETWORK_ERROR;
            } else {
                IXmlParser parser = new ResponseTypeXmlParser();
                XmlResponse response = null;
                try {
                    // The stream is closed in the finally block whether parsing succeeds or
                    // throws.
                    response = (XmlResponse) parser.parse(in);
                } catch (Exception e) {
                    Log.w("Parser the xml failure when post comment");
                    return POST_COMMENT_FAIL_PARSER_XML;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The reply's content is not inspected: any non-null parsed response counts as
                // success.
                if (response == null) {
                    Log.w("Parser the xml failure when post comment");
                    result = POST_COMMENT_FAIL_PARSER_XML;
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            // Nothing is dismissed or finished if the activity is already finishing.
            if (SubPostCommentActivity.this.isFinishing()) {
                Log.w(getClass().getName() + " is finishing.");
                return;
            }
            pDialog.dismiss();
            finish();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // The network error case shows its toast and falls through to the parse-failure break.
            // A parse failure closes the screen without a toast. Both reach finish().
            switch (result) {
                case POST_COMMENT_SUCCESS:
                    ToastUtil.ToastShort(SubPostCommentActivity.this.getBaseContext(),
                            R.string.post_comment_success);
                    break;

                case POST_COMMENT_FAIL_NO_DATA:
                    ToastUtil.ToastShort(SubPostCommentActivity.this.getBaseContext(),
                            R.string.post_comment_no_data);
                    // Returning here skips finish(), so the user stays on the screen to type a
                    // comment; the POST_RESULT_OK set on confirm is already in place.
                    return;

                case POST_COMMENT_FAIL_NETWORK_ERROR:
                    ToastUtil.ToastShort(SubPostCommentActivity.this.getBaseContext(),
                            R.string.load_data_fail);
                case POST_COMMENT_FAIL_PARSER_XML:
                    break;

                // Any code other than the four known ones returns without closing the screen.
                default:
                    return;
            }

            finish();
        }

    }

}
