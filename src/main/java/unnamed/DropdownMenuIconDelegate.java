/*
 * Drives the end icon of an exposed dropdown menu on a text input layout. It attaches touch,
 * dismiss, click, focus and touch-exploration listeners to an AutoCompleteTextView, keeps
 * isPopupOpen as its own record of whether the popup is open, and runs two value animators between
 * 0 and 1. setUpAnimators must run before setUpEditText, onEditTextChanged and the accessibility
 * methods, because it is the only place that assigns accessibilityManager. Every open or close
 * goes through toggleDropDown, which ignores one call if isDropDownClicked was set less than 300
 * ms earlier.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import cyralix.medlist.R;

public final class DropdownMenuIconDelegate extends EndIconBehavior {
    public AccessibilityManager accessibilityManager;
    public AutoCompleteTextView autoCompleteTextView;
    public final int fadeInDuration;
    public final int fadeOutDuration;
    public final TimeInterpolator interpolator;
    /**
     * Set after an accessibility-triggered toggle. toggleDropDown consumes it once if the call
     * comes within 300 ms of lastDropDownTouchMillis.
     */
    public boolean isDropDownClicked;
    public boolean isPopupOpen;
    public boolean isTouchPending;
    public ValueAnimator fadeInAnimator;
    public ValueAnimator fadeOutAnimator;
    public final DropdownIconClickListener clickListener = new DropdownIconClickListener(this);
    public final DropdownFocusChangeListener focusChangeListener = new DropdownFocusChangeListener(this);
    public final DropdownTouchExplorationListener touchExplorationListener = new DropdownTouchExplorationListener(this);
    /**
     * Starts at Long.MAX_VALUE, so the elapsed time in toggleDropDown is negative until a real
     * time is recorded, and that clears any pending flag.
     */
    public long lastDropDownTouchMillis = Long.MAX_VALUE;

    public DropdownMenuIconDelegate(com.google.android.material.textfield.a layout) {
        super(layout);
        // Both durations read the motionDurationShort3 theme attribute; 67 and 50 are the values
        // passed with it for fade-in and fade-out.
        this.fadeInDuration = ThemeDurations.resolve(layout.getContext(), R.attr.motionDurationShort3, 67);
        this.fadeOutDuration = ThemeDurations.resolve(layout.getContext(), R.attr.motionDurationShort3, 50);
        this.interpolator = ThemeInterpolators.resolve(layout.getContext(), R.attr.motionEasingLinearInterpolator, DefaultInterpolators.LINEAR);
    }

    @Override
    public final void onEditTextChanged() {
        // Under touch exploration, an editable field whose icon lacks focus has its dropdown
        // closed on every text change.
        if (this.accessibilityManager.isTouchExplorationEnabled() && TextFieldUtils.isEditable(this.autoCompleteTextView) && !this.endIconView.hasFocus()) {
            this.autoCompleteTextView.dismissDropDown();
        }
        // The posted DelegateRunnable runs later on the view's thread, after this change has been
        // handled.
        this.autoCompleteTextView.post(new DelegateRunnable(this, (byte) 1));
    }

    @Override
    public final View.OnClickListener getOnClickListener() {
        return this.clickListener;
    }

    @Override
    public final int getIconDrawableRes() {
        return R.drawable.mtrl_dropdown_arrow;
    }

    @Override
    public final int getIconContentDescriptionRes() {
        return R.string.exposed_dropdown_menu_content_description;
    }

    @Override
    public final View.OnFocusChangeListener getOnFocusChangeListener() {
        return this.focusChangeListener;
    }

    @Override
    public final AccessibilityManager.TouchExplorationStateChangeListener getTouchExplorationListener() {
        return this.touchExplorationListener;
    }

    @Override
    public final boolean shouldShowIcon(int boxBackgroundMode) {
        // The icon is hidden only for a box without background.
        return boxBackgroundMode != TextInputLayout.BOX_BACKGROUND_NONE;
    }

    @Override
    public final boolean isPopupShowing() {
        return this.isPopupOpen;
    }

    @Override
    public final void setUpEditText(EditText editText) {
        // The delegate needs AutoCompleteTextView calls such as showDropDown and dismissDropDown,
        // so any other EditText is rejected before a listener is attached.
        if (!(editText instanceof AutoCompleteTextView)) {
            DelegateErrors.fail("EditText needs to be an AutoCompleteTextView if an Exposed Dropdown Menu is being used.");
            return;
        }
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) editText;
        this.autoCompleteTextView = autoCompleteTextView;
        // These listeners are removed in clearListeners. That method checks for null because
        // autoCompleteTextView stays unset until this method gets past the type check.
        autoCompleteTextView.setOnTouchListener(new DropdownTouchListener(this));
        this.autoCompleteTextView.setOnDismissListener(new DropdownDismissListener(this));
        this.autoCompleteTextView.setThreshold(0);
        TextInputLayout textInputLayout = this.textInputLayout;
        textInputLayout.setErrorIconDrawable(null);
        // When input type is TYPE_NULL under touch exploration, the icon is marked not important for
        // accessibility, leaving the field as the single target.
        if (editText.getInputType() == InputType.TYPE_NULL && this.accessibilityManager.isTouchExplorationEnabled()) {
            this.endIconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        textInputLayout.setEndIconVisible(true);
    }

    @Override
    public final void initAccessibilityNodeInfo(NodeInfo nodeInfo) {
        // A non-editable field is announced as a Spinner, and any hint text is dropped from the
        // node.
        if (!TextFieldUtils.isEditable(this.autoCompleteTextView)) {
            nodeInfo.setClassName(Spinner.class.getName());
        }
        if (nodeInfo.hasHintText()) {
            nodeInfo.setHintText((CharSequence) null);
        }
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        boolean shouldToggle;
        if (this.accessibilityManager.isEnabled() && !TextFieldUtils.isEditable(this.autoCompleteTextView)) {
            // The accessibility-focus and view-focus events re-toggle only when the open flag says
            // open but the popup is not actually showing.
            if (accessibilityEvent.getEventType() != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && accessibilityEvent.getEventType() != AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                shouldToggle = false;
            } else {
                shouldToggle = this.isPopupOpen && !this.autoCompleteTextView.isPopupShowing();
            }
            // A click always toggles. Setting the flag and timestamp afterwards makes the next
            // toggleDropDown call within 300 ms do nothing.
            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED || shouldToggle) {
                toggleDropDown();
                this.isDropDownClicked = true;
                this.lastDropDownTouchMillis = SystemClock.uptimeMillis();
            }
        }
    }

    @Override
    public final void setUpAnimators() {
        // Fade-in runs from 0 to 1 and fade-out from 1 to 0 with the shared interpolator; only
        // fade-out gets an end listener.
        ValueAnimator fadeIn = ValueAnimator.ofFloat(0.0f, 1.0f);
        TimeInterpolator timeInterpolator = this.interpolator;
        fadeIn.setInterpolator(timeInterpolator);
        fadeIn.setDuration(this.fadeInDuration);
        fadeIn.addUpdateListener(new DropdownFadeListener(this));
        this.fadeInAnimator = fadeIn;
        ValueAnimator fadeOut = ValueAnimator.ofFloat(1.0f, 0.0f);
        fadeOut.setInterpolator(timeInterpolator);
        fadeOut.setDuration(this.fadeOutDuration);
        fadeOut.addUpdateListener(new DropdownFadeListener(this));
        this.fadeOutAnimator = fadeOut;
        fadeOut.addListener(new DropdownFadeEndListener(this));
        // This is where accessibilityManager is assigned, so setUpEditText and the event methods
        // depend on this having run.
        this.accessibilityManager = (AccessibilityManager) this.context.getSystemService("accessibility");
    }

    @Override
    public final void clearListeners() {
        View view = this.autoCompleteTextView;
        if (view != null) {
            view.setOnTouchListener(null);
            this.autoCompleteTextView.setOnDismissListener(null);
        }
    }

    public final void setPopupOpen(boolean open) {
        // Acts only on a real change, so repeated calls with the same value don't restart the
        // animators.
        if (this.isPopupOpen != open) {
            this.isPopupOpen = open;
            this.fadeInAnimator.cancel();
            this.fadeOutAnimator.start();
        }
    }

    public final void toggleDropDown() {
        if (this.autoCompleteTextView == null) {
            return;
        }
        // Example: with a touch recorded at 1000 ms uptime, a call at 1200 gives elapsed 200, so
        // the flag survives and the call returns without toggling. At 1400, elapsed is 400, the
        // flag is cleared and the toggle goes ahead.
        long elapsed = SystemClock.uptimeMillis() - this.lastDropDownTouchMillis;
        if (elapsed < 0 || elapsed > 300) {
            this.isDropDownClicked = false;
        }
        if (this.isDropDownClicked) {
            this.isDropDownClicked = false;
            return;
        }
        // When opening, the field takes focus before showDropDown; when closing, the popup is
        // dismissed.
        setPopupOpen(!this.isPopupOpen);
        if (this.isPopupOpen) {
            this.autoCompleteTextView.requestFocus();
            this.autoCompleteTextView.showDropDown();
        } else {
            this.autoCompleteTextView.dismissDropDown();
        }
    }
}
