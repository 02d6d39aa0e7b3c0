package com.dallavan.callrecorder.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.view.CustomToast;
import com.bstech.recorder.auto.callrecorder.R;

// Fragment quản lý mã PIN (đặt, nhập, đổi, tắt)
public class PassCodeFragment extends BaseDialogFragment {

    /**
     * Action strings select the flow in onCreate; setupToolbar and goBack compare against these
     * same values, so any new action must be handled in all three places.
     */
    public static final String ACTION_SET_PASSWORD = "action_set_password"; // Đặt mật khẩu mới
    public static final String ACTION_ENTER_PASSWORD = "action_enter_password"; // Nhập mật khẩu
    public static final String ACTION_DISABLE_PASS = "action_disable_pass"; // Tắt mật khẩu
    public static final int STATE_CURRENT_PASSWORD = 88; // Trạng thái nhập mật khẩu hiện tại
    public static final int STATE_NEW_PASSWORD = 89; // Trạng thái nhập mật khẩu mới
    public static final int STATE_RETYPE_PASSWORD = 96; // Trạng thái nhập lại mật khẩu
    public static final int STATE_ENTER_PASSWORD = 97; // Trạng thái nhập mật khẩu

    private Toolbar toolbar;
    private TextView titleText;

    /**
     * Index i holds the button for digit i; the click loop depends on this mapping to pass the
     * correct digit.
     */
    private Button[] numberButtons = new Button[10]; // Bàn phím số (0-9)
    private ImageView[] circleViews = new ImageView[4]; // Các điểm tròn hiển thị

    /**
     * Exactly four digits make up a PIN; verification runs only after the fourth entry, so
     * changing this length also means changing the loops and circleViews.
     */
    private int[] enteredDigits = new int[4]; // Lưu các chữ số đã nhập
    private int enteredCount = 0; // Số chữ số đã nhập
    /**
     * A completed PIN is built by concatenating digits as text, so leading zeros are kept (for
     * example 0,4,0,7 becomes "0407").
     */
    private String firstInput = ""; // Lưu lần nhập đầu tiên
    private String retypeInput = ""; // Lưu lần nhập lại
    private int state = STATE_NEW_PASSWORD; // Trạng thái hiện tại
    private String passAction; // Hành động (đặt, nhập, tắt)
    private String savedPassword; // Mật khẩu đã lưu
    private SharedPreferences prefs; // SharedPreferences để lưu cấu hình
    private Vibrator vibrator; // Bộ rung
    private PasswordCallback callback; // Callback thông báo sự kiện

    /**
     * The callback is stored only on this instance, not in the arguments, so a fragment recreated
     * by the system has a null callback; every use of it is null-checked.
     */
    public static PassCodeFragment newInstance(String action, PasswordCallback callback) {
        Bundle args = new Bundle();
        args.putString("extra_pass_action", action);
        PassCodeFragment fragment = new PassCodeFragment();
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lấy SharedPreferences để truy xuất mật khẩu
        prefs = AppUtils.getPreferences(getActivity());
        // Null means no PIN is stored; in the set flow, an empty or null value skips the
        // current-PIN step.
        savedPassword = prefs.getString("password", null);
        passAction = getArguments().getString("extra_pass_action");

        // Xác định trạng thái dựa trên hành động
        if (ACTION_ENTER_PASSWORD.equals(passAction) || passAction.equals(ACTION_DISABLE_PASS)) {
            state = STATE_ENTER_PASSWORD; // Hiển thị "Nhập mật khẩu"
        }
        // When setting a PIN while one already exists, the current PIN must be confirmed before a
        // new one is accepted.
        if (ACTION_SET_PASSWORD.equals(passAction)) {
            if (TextUtils.isEmpty(savedPassword)) {
                state = STATE_NEW_PASSWORD; // Hiển thị "Nhập mật khẩu mới"
            } else {
                state = STATE_CURRENT_PASSWORD; // Hiển thị "Nhập mật khẩu hiện tại"
            }
        }
        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pass_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
    }

    // Thiết lập toolbar
    private void setupToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);

        // The entry screen has no toolbar or back arrow; leaving it goes through goBack, which
        // finishes the activity.
        if (passAction.equals(ACTION_ENTER_PASSWORD)) {
            toolbar.setVisibility(View.GONE); // Ẩn toolbar khi nhập mật khẩu
            return;
        }

        if (passAction.equals(ACTION_SET_PASSWORD)) {
            toolbar.setTitle(R.string.title_set_password);
        } else if (passAction.equals(ACTION_DISABLE_PASS)) {
            toolbar.setTitle(R.string.title_disable_app_lock);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    // Thiết lập các view (bàn phím, điểm tròn)
    private void setupViews(View view) {
        titleText = view.findViewById(R.id.text_title);

        // STATE_RETYPE_PASSWORD has no case because the flow only reaches it later, through
        // verifyInput.
        switch (state) {
            case STATE_ENTER_PASSWORD:
                titleText.setText(R.string.title_enter_password);
                break;
            case STATE_CURRENT_PASSWORD:
                titleText.setText(R.string.enter_current_password);
                break;
            case STATE_NEW_PASSWORD:
                titleText.setText(R.string.enter_new_password);
                break;
        }

        // Gán các nút số
        numberButtons[0] = view.findViewById(R.id.btn_0);
        numberButtons[1] = view.findViewById(R.id.btn_1);
        numberButtons[2] = view.findViewById(R.id.btn_2);
        numberButtons[3] = view.findViewById(R.id.btn_3);
        numberButtons[4] = view.findViewById(R.id.btn_4);
        numberButtons[5] = view.findViewById(R.id.btn_5);
        numberButtons[6] = view.findViewById(R.id.btn_6);
        numberButtons[7] = view.findViewById(R.id.btn_7);
        numberButtons[8] = view.findViewById(R.id.btn_8);
        numberButtons[9] = view.findViewById(R.id.btn_9);

        // Gán các điểm tròn
        circleViews[0] = view.findViewById(R.id.image_circle_1);
        circleViews[1] = view.findViewById(R.id.image_circle_2);
        circleViews[2] = view.findViewById(R.id.image_circle_3);
        circleViews[3] = view.findViewById(R.id.image_circle_4);

        // Tạo hiệu ứng màu khi nhấn nút
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[0]},
                new int[]{Color.DKGRAY, Color.WHITE});
        TextView deleteButton = view.findViewById(R.id.btn_del);
        deleteButton.setTextColor(colors);

        // Gán sự kiện cho các nút số
        for (int i = 0; i < 10; i++) {
            final int digit = i;
            numberButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigitPressed(digit);
                }
            });
        }

        // Sự kiện nút xóa
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the circle at enteredCount-1 before decrementing removes the last
                // digit. The stored digit is not erased; the next press overwrites it.
                if (enteredCount > 0) {
                    circleViews[enteredCount - 1].setImageResource(R.drawable.border_circle);
                    enteredCount--;
                }
            }
        });
    }

    // Xử lý khi nhấn nút số
    private void onDigitPressed(int digit) {
        // After four digits, further presses are ignored until a delayed reset sets enteredCount
        // back to 0.
        if (enteredCount < 4) {
            circleViews[enteredCount].setImageResource(R.drawable.circle);
            enteredDigits[enteredCount] = digit;
            enteredCount++;

            if (enteredCount == 4) {
                // Tạo chuỗi từ các số đã nhập
                if (state != STATE_RETYPE_PASSWORD) {
                    firstInput = "";
                } else {
                    retypeInput = "";
                }
                for (int i = 0; i < enteredDigits.length; i++) {
                    if (state == STATE_RETYPE_PASSWORD) {
                        retypeInput = retypeInput + enteredDigits[i];
                    } else {
                        firstInput = firstInput + enteredDigits[i];
                    }
                }
                verifyInput(); // Kiểm tra chuỗi nhập
            }
        }
    }

    // Kiểm tra mật khẩu nhập vào
    private void verifyInput() {
        // On a correct entry or disable, the circles are not reset, because the screen either
        // hands off to MainActivity or is popped.
        if (state == STATE_ENTER_PASSWORD) {
            // Trạng thái nhập mật khẩu
            if (firstInput.equals(savedPassword)) {
                if (ACTION_ENTER_PASSWORD.equals(passAction)) {
                    MainActivity.appState = MainActivity.STATE_DEFAULT;
                    ((MainActivity) requireActivity()).onPasswordSubmitted();
                } else {
                    if (ACTION_DISABLE_PASS.equals(passAction)) {
                        MainActivity.appState = MainActivity.STATE_UNLOCKED;
                        // Both the lock flag and the stored PIN are cleared. A null string removes
                        // the "password" key, so savedPassword becomes null the next time this
                        // screen opens.
                        prefs.edit().putBoolean("enable_app_lock", false).apply();
                        prefs.edit().putString("password", null).apply();
                        CustomToast.show(getActivity(), getString(R.string.msg_disable_app_lock), Toast.LENGTH_SHORT);
                        if (callback != null) {
                            callback.onPasswordDisabled();
                        }
                        requireActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            } else {
                // Mật khẩu sai
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 4; i++) {
                            circleViews[i].setImageResource(R.drawable.border_circle);
                        }
                        enteredCount = 0;
                    }
                }, 300L);
                CustomToast.show(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                vibrator.vibrate(300L);
            }
        } else {
            // Trạng thái đặt mật khẩu
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case STATE_CURRENT_PASSWORD:
                            // Kiểm tra mật khẩu hiện tại
                            if (firstInput.equals(savedPassword)) {
                                state = STATE_NEW_PASSWORD;
                                titleText.setText(R.string.enter_new_password);
                            } else {
                                CustomToast.show(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                                vibrator.vibrate(300L);
                            }
                            break;
                        case STATE_NEW_PASSWORD:
                            // Chuyển sang nhập lại mật khẩu
                            state = STATE_RETYPE_PASSWORD;
                            titleText.setText(R.string.retype_password);
                            break;
                        case STATE_RETYPE_PASSWORD:
                            // Kiểm tra nhập lại mật khẩu
                            if (firstInput.equals(retypeInput)) {
                                if (callback != null) {
                                    callback.onPasswordSet();
                                }
                                CustomToast.show(getActivity(), getString(R.string.msg_set_password_success), Toast.LENGTH_SHORT);
                                MainActivity.appState = MainActivity.STATE_DEFAULT;
                                prefs.edit().putString("password", retypeInput).apply();
                                prefs.edit().putBoolean("enable_app_lock", true).apply();
                                requireActivity().getSupportFragmentManager().popBackStack();
                            } else {
                                // Mật khẩu nhập lại không đúng
                                CustomToast.show(getActivity(), getString(R.string.msg_retype_pass_not_match), Toast.LENGTH_SHORT);
                                // A mismatch discards both entries and restarts at the new-PIN
                                // step instead of asking for the retype again.
                                state = STATE_NEW_PASSWORD;
                                titleText.setText(R.string.enter_new_password);
                                vibrator.vibrate(300L);
                            }
                            break;
                    }
                    // Reset các số đã nhập
                    for (int i = 0; i < 4; i++) {
                        circleViews[i].setImageResource(R.drawable.border_circle);
                    }
                    enteredCount = 0;
                }
            }, 300L);
        }
    }

    @Override
    public void goBack() {
        // The PIN entry screen cannot be dismissed back to the content, so leaving it closes the
        // whole activity.
        if (ACTION_ENTER_PASSWORD.equals(passAction)) {
            requireActivity().finish(); // Đóng activity nếu đang nhập mật khẩu
        } else {
            super.goBack();
        }
    }

    public interface PasswordCallback {
        void onPasswordSet(); // Callback khi mật khẩu được đặt

        void onPasswordDisabled(); // Callback khi mật khẩu bị tắt
    }
}
