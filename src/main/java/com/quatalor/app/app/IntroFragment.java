/*
 * Builds one intro page entirely from its arguments Bundle, which holds resource ids for the
 * background, icon, title, text and text colour, plus an optional flag for the start button that
 * calls IntroActivity.finishIntro.
 */
package com.quatalor.app.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rey.material.widget.Button;
import com.quatalor.app.old.R;
import com.quatalor.app.util.DialogHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class IntroFragment extends Fragment {
    private IntroActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() == null || !(getActivity() instanceof IntroActivity)) {
            throw new IllegalStateException(IntroFragment.class.getName() + " belong to " + IntroActivity.class.getName());
        } else {
            activity = (IntroActivity) getActivity();
        }

        View content = inflater.inflate(R.layout.fragment_intro, container, false);

        FrameLayout rootLayout = (FrameLayout) content.findViewById(R.id.root_layout);
        ImageView iconImageView = (ImageView) content.findViewById(R.id.icon);
        TextView titleTextView = (TextView) content.findViewById(R.id.title);
        TextView contentTextView = (TextView) content.findViewById(R.id.content);

        Button startButton = (Button) content.findViewById(R.id.start);

        DialogHelper.getInstance(activity).applyTypeface(content, DialogHelper.FontType.IranSansLight);

        titleTextView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        startButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        // Bundle.getInt returns 0 for a missing key, so every resource-id key must be present in
        // the arguments.
        rootLayout.setBackgroundResource(getArguments().getInt("BackgroundColorResId"));

        RequestCreator builder = Picasso.with(getContext())
                .load(getArguments().getInt("IconResId"));

        // noPlaceholder leaves the image empty until the icon loads. fit waits for the view's
        // measured size, and centerCrop fills that size and crops the overflow.
        builder.noPlaceholder();
        builder.fit();
        builder.centerCrop();

        builder.into(iconImageView);

        titleTextView.setText(getArguments().getInt("TitleResId"));
        contentTextView.setText(getArguments().getInt("ContentResId"));
        contentTextView.setTextColor(getResources().getColor(getArguments().getInt("ContentFontColorResId")));

        // A missing flag counts as false, and the button then keeps the visibility set by the
        // layout.
        if (getArguments().getBoolean("ShowStartButton", false)) {
            startButton.setVisibility(View.VISIBLE);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finishIntro();
                }
            });
        }

        return content;
    }
}
