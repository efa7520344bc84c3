/*
 * Shows a compose form in MessagesActivity with a title, a text and a target spinner that lists
 * every MessageTarget value, with Units preselected. The send button and the toolbar item both
 * call sendSelected. It runs sendMessageTask for Units or sendTicketTask for Support. Both tasks
 * send the current inputs for the building loaded in createContentView and show any server
 * message. On success they show a snackbar and leave the screen. Only the message task also posts
 * the returned message as a MessageEvent on the default EventBus.
 */
package com.quatalor.app.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quatalor.app.app.events.MessageEvent;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.MessageTarget;
import com.quatalor.app.service.webservice_domain.Messages_Post;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.widgets.SimpleListAdapter;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class SendMessageFragment extends BaseFragment {
    /**
     * Set in createContentView and used by both tasks as context, for popOrExit and as the source
     * of building.
     */
    private MessagesActivity activity;

    /**
     * Loaded once per view creation from the activity; both tasks send for this building.
     */
    private Buildings building;
    private EditText titleInput, textInput;
    private Spinner targetSpinner;

    /**
     * Runner that creates a fresh BaseTask for each send to the units and passes itself in with
     * the sending_message label.
     */
    private AsyncTaskRunner sendMessageTask = new AsyncTaskRunner() {
        @Override
        public BaseTask createTask() {
            return new BaseTask<AbstractWebResult<Messages_Post>>(activity, R.string.sending_message, sendMessageTask) {
                @Override
                public AbstractWebResult<Messages_Post> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    // Title and text are read when the task runs and go as typed, empty strings
                    // included.
                    return BackendService.getInstance(activity).sendMessage(building, titleInput.getText().toString(), textInput.getText().toString());
                }

                @Override
                public void onResult(AbstractWebResult<Messages_Post> result) {
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(), true, true, null, null);
                        }
                        if (result.getResponse().getStatus()) {
                            DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.message_sent_successfully, Snackbar.LENGTH_LONG).show();
                            activity.popOrExit();
                            // The event is posted only when the response carries data and that
                            // data carries a message, after popOrExit has already been requested.
                            if (result.getData() != null && result.getData().getMessage() != null) {
                                EventBus.getDefault().post(new MessageEvent(result.getData().getMessage()));
                            }
                        }
                    }
                }

                @Override
                public void onTaskCancel() {

                }
            };
        }
    };
    /**
     * Runner for the Support target, built the same way as sendMessageTask but labelled
     * sending_ticket.
     */
    private AsyncTaskRunner sendTicketTask = new AsyncTaskRunner() {
        @Override
        public BaseTask createTask() {
            // The support target goes through sendTicket with the current building's resident
            // unit id (0 for a manager building, which has none), not sendMessage.
            return new BaseTask<AbstractWebResult<?>>(activity, R.string.sending_ticket, sendTicketTask) {
                @Override
                public AbstractWebResult<?> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    // The unit id is 0 only when getResidentUnitId returns null; for example, a
                    // resident building with unit 12 sends 12.
                    return BackendService.getInstance(activity).sendTicket(building, building.getResidentUnitId() != null ? building.getResidentUnitId() : 0,
                            titleInput.getText().toString(), textInput.getText().toString(), null);
                }

                @Override
                public void onResult(AbstractWebResult<?> result) {
                    // Handles the result like the message task: any server message is shown, and
                    // success shows a snackbar and leaves the screen, but no event is posted.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(), true, true, null, null);
                        }
                        if (result.getResponse().getStatus()) {
                            DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.message_sent_successfully, Snackbar.LENGTH_LONG).show();
                            activity.popOrExit();
                        }
                    }
                }

                // Cancelling leaves the typed title and text in place.
                @Override
                public void onTaskCancel() {

                }
            };
        }
    };

    /**
     * Compares the selected enum value with equals; any value other than Units or Support sends
     * nothing.
     */
    private void sendSelected() {
        if (targetSpinner.getSelectedItem().equals(MessageTarget.Units)) {
            sendMessageTask.execute();
        } else if (targetSpinner.getSelectedItem().equals(MessageTarget.Support)) {
            sendTicketTask.execute();
        }
    }

    private void initViews(View root) {
        titleInput = root.findViewById(R.id.title);
        targetSpinner = root.findViewById(R.id.message_target);
        TextView targetCaret = root.findViewById(R.id.message_target_caret);
        textInput = root.findViewById(R.id.text);
        Button send = root.findViewById(R.id.send);

        DialogHelper.getInstance(activity).applyTypeface(root, DialogHelper.FontType.IranSansLight);
        targetCaret.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));

        // The spinner's items are every MessageTarget value in declaration order, and each is
        // labelled with its displaying title.
        SimpleListAdapter<MessageTarget> targetListAdapter = new SimpleListAdapter<MessageTarget>(Arrays.asList(MessageTarget.values())) {
            @Override
            public CharSequence getItemText(MessageTarget item) {
                return item.getDisplayingTitle(activity);
            }
        };

        targetSpinner.setAdapter(targetListAdapter);
        // Units is preselected, so a send without touching the spinner goes to sendMessageTask.
        DialogHelper.getInstance(activity).selectSpinnerItem(targetSpinner, MessageTarget.Units);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSelected();
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment works only inside MessagesActivity, and any other host throws at once.
        if (getActivity() != null && getActivity() instanceof MessagesActivity) {
            activity = (MessagesActivity) getActivity();
        } else {
            throw new IllegalStateException(SendMessageFragment.class.getName() + " belong to " + MessagesActivity.class.getName());
        }
        // Must run before initViews returns control to the user, since both tasks dereference
        // building.
        building = activity.getBuildings(true);
        View v = inflater.inflate(R.layout.fragment_send_message, container, false);
        initViews(v);
        return v;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // One toolbar action that calls the same sendSelected as the button.
        List<MenuItem> items = new ArrayList<>();

        items.add(new MenuItem() {
            @Override
            public void onClick() {
                sendSelected();
            }

            @Override
            public CharSequence getHint() {
                return getString(R.string.send_message_button_text);
            }

            @Override
            public CharSequence getIcon() {
                // Icon glyph string, shown as the toolbar item's content.
                return "\uf26b";
            }
        });

        return items;
    }

    @Override
    public String getFragmentName() {
        // Fixed name reported for this screen.
        return "SendMessage";
    }

    @Override
    public int getTitleResId() {
        // String resource used as this screen's title.
        return R.string.activity_title_send_message;
    }
}
