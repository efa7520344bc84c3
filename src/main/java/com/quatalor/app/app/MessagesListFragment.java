/*
 * Shows the notice-board messages for the building supplied by MessagesActivity, with
 * pull-to-refresh, an empty-state layout, and deletion offered only when the building is managed.
 * initViews installs an empty MessagesAdapter and starts loadMessagesTask. Each successful load
 * clears the building's unread flag and either swaps in an adapter wrapping the fetched list or
 * switches to the empty layout. MessageEvents arrive on the main thread and are inserted at the
 * top through showMessage. A delete stores its target in selectedMessage after confirmation;
 * deleteMessageTask reads that field and, on success, removes the message from the current
 * adapter.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.app.app.events.MessageEvent;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.Message_Web;
import com.quatalor.app.service.webservice_domain.Messages_Get;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must be hosted by MessagesActivity; createContentView throws IllegalStateException otherwise.
 */
public class MessagesListFragment extends BaseFragment {
    private MessagesActivity activity;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    /**
     * Replaced by every successful load, so removeMessage and addMessage always act on the adapter
     * currently attached to recyclerView.
     */
    private MessagesAdapter adapter;
    private Buildings building;
    /**
     * Target of the pending delete. It is set just before deleteMessageTask runs and cleared when
     * that task finishes or is cancelled.
     */
    private Message_Web selectedMessage;

    private void showMessageMenu(final Message_Web message) {
        // Without a building, or for a building the user does not manage, taps on a message do
        // nothing.
        if (building == null || !building.isManager())
            return;

        String[] items = getResources().getStringArray(R.array.messages_menu);

        DialogHelper.getInstance(activity).showSingleChoiceDialog(
                getFragmentManager(),
                true,
                true,
                items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The messages_menu array holds only a delete action at index 0; any other
                        // index is ignored.
                        switch (which) {
                            case 0:
                                confirmDeleteMessage(message);
                                break;
                        }
                    }
                }
        );
    }

    private void initViews(View root) {
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh);
        recyclerView = (RecyclerView) root.findViewById(R.id.messages_list);
        emptyLayout = (LinearLayout) root.findViewById(R.id.empty_list_layout);
        TextView titleView = (TextView) root.findViewById(R.id.empty_list_title_text_view);

        DialogHelper.getInstance(activity).applyTypeface(root, DialogHelper.FontType.IranSansLight);
        // The whole tree gets the light font first, and then only the empty-state title is
        // switched to the medium font.
        titleView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        DialogHelper.getInstance(activity).setRefreshColors(swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the same load, and its onResult stops the spinner.
                loadMessagesTask.execute();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Starts with an empty adapter so that showMessage and removeMessage have a target before
        // the first load returns.
        adapter = new MessagesAdapter(new ArrayList<Message_Web>());
        recyclerView.setAdapter(adapter);
        // Runs after all views are found, because onResult touches emptyLayout, recyclerView and
        // swipeRefresh.
        loadMessagesTask.execute();
    }

    /**
     * Leaves the empty state before inserting at the top. Until a load succeeds, adapter is the
     * empty one set in initViews.
     */
    public void showMessage(Message_Web message) {
        // An incoming message may arrive while the empty layout is showing, so the list is made
        // visible before the insert.
        if (recyclerView.getVisibility() != View.VISIBLE) {
            emptyLayout.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        adapter.addMessage(message);
    }

    /**
     * Non-editable messages only get an error dialog; editable ones get a confirmation whose
     * positive answer starts the delete.
     */
    public void confirmDeleteMessage(final Message_Web message) {
        if (!message.isEditable()) {
            DialogHelper.getInstance(activity).showNeutralDialogFromResources(
                    getFragmentManager(),
                    View.NO_ID,
                    R.string.error_non_editable_message_cant_be_deleted,
                    true,
                    true,
                    View.NO_ID,
                    null);
        } else {
            // A null title is replaced with an empty string, so the confirmation text never reads
            // null.
            String text = String.format(getString(R.string.delete_message_confirm_text),
                    message.getTitle() != null ? message.getTitle() : "");
            DialogHelper.getInstance(activity).showYesNoDialog(getFragmentManager(),
                    getString(R.string.delete_message_confirm_title),
                    text,
                    true,
                    true,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // selectedMessage must be assigned before execute, because doWork
                            // reads the field rather than taking an argument.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                selectedMessage = message;
                                deleteMessageTask.execute();
                            }
                        }
                    });
        }
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() == null || !(getActivity() instanceof MessagesActivity))
            throw new IllegalStateException(MessagesListFragment.class.getName() + " belong to " + MessagesActivity.class.getName());

        activity = (MessagesActivity) getActivity();
        // building may be null. Every use below checks for that.
        building = activity.getBuildings(false);
        View root = inflater.inflate(R.layout.fragment_messages_list, container, false);

        initViews(root);

        return root;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();

        if (building != null && building.isManager()) {
            // Add new message item
            menuItems.add(new MenuItem() {
                @Override
                public void onClick() {
                    activity.openNewMessage();
                }

                @Override
                public CharSequence getHint() {
                    return getString(R.string.add_new_message);
                }

                @Override
                public CharSequence getIcon() {
                    return "\ue002";
                }
            });
        }

        return menuItems;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so events are received for the fragment's
        // lifetime, not just the view's.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Each MessageEvent is treated as a new message and inserted at the top; no event is used to
     * edit or remove an entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        showMessage(event.getMessage());
    }

    /**
     * Loads the messages for the building and, when a building is present, its resident unit; with
     * a null building both arguments are null.
     */
    private AsyncTaskRunner loadMessagesTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult<Messages_Get>>(activity, R.string.get_messages_list, loadMessagesTask) {
                @Override
                public void onTaskCancel() {
                    // Cancelling the load leaves the screen.
                    activity.popOrExit();
                }

                @Override
                public AbstractWebResult<Messages_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).fetchMessages(building, building != null ? building.getResidentUnitId() : null);
                }

                @Override
                public void onResult(AbstractWebResult<Messages_Get> result) {
                    if (result != null && result.getResponse() != null) {
                        // Any server message is shown whether or not the call succeeded.
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(
                                    getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(),
                                    true,
                                    true,
                                    null,
                                    null);
                        }
                        if (result.getResponse().getStatus()) {
                            // The unread flag is cleared only after a successful fetch. With no
                            // building, the key "-1" is used.
                            AppPreferences.getInstance(activity).removeNoticeBoardUnread(building != null ? building.getId() : "-1");
                            Messages_Get messagesResult = result.getData();
                            // A non-empty list shows the recycler; a null data object, a null list
                            // or a zero size all show the empty layout with an empty adapter.
                            if (messagesResult != null && messagesResult.getMessages() != null && messagesResult.getMessages().size() > 0) {
                                emptyLayout.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                                adapter = new MessagesAdapter(messagesResult.getMessages());
                            } else {
                                emptyLayout.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                                adapter = new MessagesAdapter(new ArrayList<Message_Web>());
                            }
                            // Passing true removes and recycles the views of the previous adapter
                            // before the new one is bound.
                            recyclerView.swapAdapter(adapter, true);
                        }
                    }
                    // Runs for every result, including failures and null, so the refresh spinner
                    // always stops.
                    swipeRefresh.setRefreshing(false);
                }
            };
        }
    };

    private AsyncTaskRunner deleteMessageTask = new AsyncTaskRunner() {
        @Override
        protected AsyncTask createTask() {
            return new BaseTask<AbstractWebResult>(activity, R.string.deleting_message, deleteMessageTask) {
                @Override
                public void onTaskCancel() {
                    // Cancelling clears the target so that no stale message is kept for a later
                    // delete.
                    selectedMessage = null;
                }

                @Override
                public AbstractWebResult doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).deleteMessage(building, selectedMessage);
                }

                @Override
                public void onResult(AbstractWebResult result) {
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(
                                    getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(),
                                    true,
                                    true,
                                    null,
                                    null);
                        }
                        if (result.getResponse().getStatus()) {
                            // Removes the entry from whichever adapter is attached at this moment.
                            // If it was replaced by a reload, the lookup simply misses.
                            adapter.removeMessage(selectedMessage);
                        }
                    }
                    // Cleared whatever the outcome.
                    selectedMessage = null;
                }
            };
        }
    };

    /**
     * Wraps the list it is given without copying it, so addMessage and removeMessage change that
     * same list.
     */
    public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {
        private List<Message_Web> messages;

        public MessagesAdapter(List<Message_Web> messages) {
            this.messages = messages;
        }

        /**
         * Newest first: the message goes to index 0 and every existing row shifts down by one, so
         * with 5 rows the old row 0 becomes row 1.
         */
        public synchronized void addMessage(Message_Web message) {
            messages.add(0, message);
            notifyItemInserted(0);
        }

        public synchronized void removeMessage(Message_Web message) {
            // A negative index means the message is not in this adapter's list, and nothing
            // changes.
            int pos = ListUtils.indexOf(messages, message);
            if (pos >= 0) {
                messages.remove(pos);
                notifyItemRemoved(pos);
            }
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            // The bound message is stored on the holder because the click listeners, created once
            // per holder, read it when tapped.
            holder.message = messages.get(position);
            // setTextOrHide is used for each field, so missing title, timestamp, text or sender
            // values do not leave blank rows.
            DialogHelper.getInstance(activity).setTextOrHide(holder.titleView, holder.message.getTitle());
            DialogHelper.getInstance(activity).setTextOrHide(holder.timestampView, holder.message.getTimestamp());
            DialogHelper.getInstance(activity).setTextOrHide(holder.textView, holder.message.getText());
            DialogHelper.getInstance(activity).setTextOrHide(holder.senderView, holder.message.getSender());
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_item_view, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return messages != null ? messages.size() : 0;
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView timestampView;
            private TextView textView;
            private TextView senderView;
            /**
             * Updated on each bind, so the listeners always act on the row's current message
             * rather than the one present when the holder was created.
             */
            private Message_Web message;

            public MessageViewHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.message_title);
                timestampView = (TextView) itemView.findViewById(R.id.message_timestamp);
                textView = (TextView) itemView.findViewById(R.id.message_text);
                senderView = (TextView) itemView.findViewById(R.id.message_sender);

                DialogHelper.getInstance(activity).applyTypeface(itemView, DialogHelper.FontType.IranSansLight);
                titleView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageMenu(message);
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        showMessageMenu(message);
                        // Same menu as a plain tap, and returns true so the long press counts as
                        // handled.
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public String getFragmentName() {
        // Fixed name this fragment reports through BaseFragment.
        return "MessagesList";
    }

    @Override
    public int getTitleResId() {
        return R.string.activity_title_messages;
    }
}
