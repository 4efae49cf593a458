/*
 * Lists the comments on one image, each row with a like button. Comment ids already liked on this
 * device are read from LikeCommentTable into likedIds, which getView uses to choose the button
 * icon. A click toggles the like in the local table and in likedIds. Only when that succeeds does
 * it change the comment's likeCount and icon. It then always reports the state to the server
 * through sendLike, which shows a toast and broadcasts the result. Each database step opens its
 * own DatabaseManager and closes it.
 */
package com.veldelin.image.a;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import com.veldelin.image.ImageDataManager;
import com.veldelin.image.R;
import com.veldelin.image.database.DatabaseManager;
import com.veldelin.image.database.LikeCommentTable;
import com.veldelin.image.model.Comment;
import com.veldelin.image.util.Logger;
import com.veldelin.web.PictureService;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> implements OnClickListener {
    private LayoutInflater inflater;
    List<Integer> likedIds;
    public static final int highlightColor = Color.rgb(251, 231, 180);
    private int imageId;

    public CommentAdapter(Context context, int imageId, List<Comment> items) {
        super(context, 0, items);
        this.imageId = imageId;
        inflater = LayoutInflater.from(context);
        likedIds = new ArrayList<Integer>();
        loadLikes(imageId);
    }

    /**
     * A null result from the table leaves likedIds as it was.
     */
    private void loadLikes(int imageId) {
        DatabaseManager dm = new DatabaseManager(getContext());
        LikeCommentTable table = new LikeCommentTable(dm.getDatabase());
        List<Integer> ids = table.listIdsByImageId(imageId);
        if (ids != null) {
            likedIds.clear();
            likedIds.addAll(ids);
        }
        dm.close();
        Logger.info("Test", "Load like id size:" + likedIds.size());
    }

    private static void sendLike(final Context context, ImageButton imageButton,
            final int commentId,
            final boolean liked) {
        // Created on the caller's thread, so the toast and broadcast posted from inside the
        // runnable run back on that thread.
        final Handler handler = new Handler();
        ImageDataManager.runWithNetwork(context, new Runnable() {
            @Override
            public void run() {
                // Stays the failure text unless the reply has fankui equal to ok, in any case. An
                // empty reply or a thrown JSONException keeps it.
                String message = context.getString(R.string.operation_failed);
                String result = PictureService.likeComment(commentId, liked);
                if (!TextUtils.isEmpty(result)) {
                    Logger.info("Test", "Send like image result = " + result);
                    try {
                        JSONObject json = new JSONObject(result);
                        String fankui = json.getString("fankui");
                        if (fankui.equalsIgnoreCase("ok")) {
                            message = liked ? context.getString(R.string.add_like_finish)
                                    : context.getString(R.string.delete_like_finish);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final String finalMessage = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, finalMessage, Toast.LENGTH_SHORT).show();
                        // 通知已经增加/取消了对评论的赞
                        Intent intent = new Intent("com.veldelin.image.like_comment");
                        // The extra named like the action carries the like state that was sent,
                        // and "id" carries the comment id.
                        intent.putExtra("com.veldelin.image.like_comment", liked);
                        intent.putExtra("id", commentId);
                        context.sendBroadcast(intent);
                    }
                });
            }

        });
    }

    /**
     * Returns false when the id is already stored or the insert fails. likedIds grows only on
     * success, so it keeps matching the table.
     */
    private boolean addLike(int id) {
        boolean result = false;
        DatabaseManager dm = new DatabaseManager(getContext());
        LikeCommentTable table = new LikeCommentTable(dm.getDatabase());
        if (!table.exists(id)) {
            if (table.insert(id, imageId)) {
                likedIds.add(id);
                result = true;
            }
        }
        dm.close();
        return result;
    }

    private boolean removeLike(int id) {
        boolean result = false;
        DatabaseManager dm = new DatabaseManager(getContext());
        LikeCommentTable table = new LikeCommentTable(dm.getDatabase());
        if (table.exists(id)) {
            if (table.deleteById(id) > 0) {
                // Boxing selects remove(Object); a plain int would call remove(int) and drop the
                // element at that position instead.
                likedIds.remove(Integer.valueOf(id));
                result = true;
            }
        }
        dm.close();
        return result;
    }

    /**
     * A null or empty list is ignored. Comments are added one at a time to the end.
     */
    public void addComments(List<Comment> comments) {
        if (comments != null && comments.size() > 0) {
            for (Comment con : comments) {
                add(con);
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        Comment comment = getItem(position);
        // Recycled rows are reused, so the tag, icon and listener are set again on every bind to
        // point at the current comment.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_lis_item,
                    container, false);
        }

        TextView text_user = (TextView) convertView
                .findViewById(R.id.text_user);
        TextView text_time = (TextView) convertView
                .findViewById(R.id.text_time);
        TextView text_like_count = (TextView) convertView
                .findViewById(R.id.text_like_count);
        TextView text_comment_content = (TextView) convertView
                .findViewById(R.id.text_comment_content);
        ImageButton btn_like = (ImageButton) convertView.findViewById(R.id.btn_like);
        // onClick reads the row's Comment back from this tag.
        btn_like.setTag(comment);
        if (likedIds.contains(comment.id)) {
            btn_like.setImageResource(R.drawable.ico_like_small_green);
        } else {
            btn_like.setImageResource(R.drawable.ico_like_small_gray);
        }
        btn_like.setOnClickListener(this);

        text_user.setText(comment.user);
        text_time.setText(comment.getDate());
        text_like_count.setText(String.valueOf(comment.likeCount));
        text_comment_content.setText(comment.content);

        // Recommended comments get the comment_tuijian colour for their like count, and all others
        // get gray8.
        if (comment.recommended) {
            text_like_count.setTextColor(getContext().getResources().getColor(
                    R.color.comment_tuijian));
        } else {
			text_like_count.setTextColor(getContext().getResources().getColor(
					R.color.gray8));
		}
        return convertView;
    }

    @Override
    public void onClick(View v) {
        Comment comment = (Comment) v.getTag();
        ImageButton btn_like = (ImageButton) v;
        // The count view is found through the button's parent, so the button and text_like_count
        // must share a parent in the row layout.
        View parentView = (View) v.getParent();
        TextView text_like_count = (TextView) parentView.findViewById(R.id.text_like_count);
        // For example, a liked comment with 5 likes, once removed from the table, shows 4 and a
        // gray icon, and false is sent. If the removal fails, nothing changes locally and true is
        // sent.
        Boolean liked = likedIds.contains(comment.id);
        if (liked) {
            if (removeLike(comment.id)) {
                comment.likeCount--;
                btn_like.setImageResource(R.drawable.ico_like_small_gray);
                liked = false;
            }
        } else {
            if (addLike(comment.id)) {
                comment.likeCount++;
                btn_like.setImageResource(R.drawable.ico_like_small_green);
                liked = true;
            }
        }
        text_like_count.setText(String.valueOf(comment.likeCount));
        // 向服务器提交数据
        sendLike(getContext(), (ImageButton) v, comment.id, liked);
    }
}
