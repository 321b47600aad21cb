package com.galroro.chat;

import android.content.Intent;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.galroro.ChatActivity;
import com.galroro.R;
import com.galroro.ServerTestBase;
import com.galroro.classes.ChatItem;
import com.galroro.manager.MessageORMManager;
import com.galroro.manager.UiManager;
import com.galroro.sip.Receiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Anna (100001) uses the app; Ben (100002) is played over plain HTTP against the server replacement. */
public abstract class ChatTestBase extends ServerTestBase {
    static final String ANNA = "100001", BEN = "100002";
    protected Peer ben;

    @Before
    public void loginAnna() throws Exception {
        Receiver.mContext = ctx;
        UiManager.isInChat = false;
        UiManager.chatTarget = "";
        doLogin("anna@example.com", "anna1234");
        ben = new Peer("ben@example.com", "ben12345", "ben-device");
    }

    protected ChatActivity openChat(String userId) {
        return startActivity(ChatActivity.class, new Intent(ctx, ChatActivity.class).putExtra("userId", userId));
    }

    /** The shown chat row holding this text, or null. */
    protected static View rowView(ChatActivity a, String text) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    /** The drawable resource of the row's delivery mark; 0 when none is shown. */
    protected static int deliveryMark(ChatActivity a, String text) {
        View row = rowView(a, text);
        ImageView iv = row == null ? null : (ImageView) row.findViewById(R.id.delivery_status);
        return iv == null || iv.getVisibility() != View.VISIBLE ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    protected ChatItem row(String body) {
        try {
            for (ChatItem c : MessageORMManager.getInstance().getMessageDao(ctx).queryForAll())
                if (body.equals(c.getBody())) return c;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    static String b64(String s) throws Exception {
        return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
    }

    /** The other user, talking to the server replacement directly over HTTP. */
    class Peer {
        final String token;
        String session, id;

        Peer(String login, String pass, String token) throws Exception {
            this.token = token;
            JSONObject me = serverLogin(login, pass, token);
            session = me.getString("sessionid");
            id = me.getString("id");
        }

        String get(String path) throws Exception {
            return request(path, null);
        }

        /** Sends a text upstream through the push channel, as the app's FCM send does. */
        void send(String to, String text, String localId) throws Exception {
            JSONObject data = new JSONObject().put("type", "p2p-chat").put("sender", id).put("recepient", to)
                    .put("local_msg_id", localId).put("message", text).put("message_encoded", b64(text));
            request("/fcm/send", "token=" + token + "&id=message_" + localId + "&data=" + enc(data.toString()));
        }

        final List<JSONObject> pushes = new ArrayList<>();

        /** Fetches this device's pushes; all it got so far, as {type, data} objects. */
        List<JSONObject> pushes() throws Exception {
            JSONArray a = new JSONArray(get("/fcm/poll?token=" + token));
            for (int i = 0; i < a.length(); i++)
                pushes.add(new JSONObject(a.getJSONObject(i).getJSONObject("data").getString("message")));
            return pushes;
        }

        /** The types of all pushes this device got so far. */
        List<String> pushTypes() throws Exception {
            List<String> out = new ArrayList<>();
            for (JSONObject o : pushes()) out.add(o.getString("type"));
            return out;
        }

        /** Sends a file to the user in one chunk, as the app's chunked uploader does. */
        void sendFile(String to, String name, byte[] data) throws Exception {
            String tag = new JSONObject(get("/uploadFileChunked.php?filename=" + enc(name) + "&userid=" + to)).getString("response");
            StringBuilder md5 = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) md5.append(String.format("%02x", b));
            String bd = "----chat", head = "";
            for (String[] kv : new String[][]{{"chunk", "0"}, {"hashtag", tag}, {"md5", md5.toString()}})
                head += "--" + bd + "\r\nContent-Disposition: form-data; name=\"" + kv[0] + "\"\r\n\r\n" + kv[1] + "\r\n";
            head += "--" + bd + "\r\nContent-Disposition: form-data; name=\"qqfile\"; filename=\"chunk.000\"\r\n\r\n";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(head.getBytes("UTF-8"));
            body.write(data);
            body.write(("\r\n--" + bd + "--\r\n").getBytes("UTF-8"));
            call("/uploadFileChunked.php", session, "multipart/form-data; boundary=" + bd, body.toByteArray());
            get("/uploadFileChunked.php?hashtag=" + tag + "&userid=" + to + "&EoC=1");
        }

        String request(String path, String form) throws Exception {
            return call(path, session, "application/x-www-form-urlencoded", form == null ? null : form.getBytes("UTF-8"));
        }
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
