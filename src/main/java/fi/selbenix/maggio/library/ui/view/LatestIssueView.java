/*
 * Shows one catalog entry as a cover image, title, description, optional no-access label and a
 * stack of action buttons, in one of two arrangements. A compact arrangement stacks everything
 * vertically, and a wide one puts the cover on the left with text and bottom-aligned buttons on
 * the right; the choice depends on the width in dp. onMeasure works out the layout type and cover
 * sizes into fields that onLayout then reads, so measurement must come before layout. The
 * interactor pushes button view models through onViewModelUpdate. setIssue pushes the entry to the
 * text views and to the interactor, and onLayout loads the cover image.
 */
package fi.selbenix.maggio.library.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import fi.joroistenlehti.R;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolderKt;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.config.ButtonConfiguratorKt;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.UIUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression is needed because the only constructors take an interactor, so this view
 * cannot be inflated from XML and must be built in code.
 */
@SuppressLint("ViewConstructor")
public class LatestIssueView extends FrameLayout implements LatestIssueViewInteractor.LatestIssueViewInteractorViewModelListener {
    /**
     * Vertical spacing between buttons in the buttons view in dp
     */
    private final int BUTTONS_VERTICAL_SPACING_DP = 8;
    /**
     * The height of the buttons in dp.
     */
    private final int BUTTON_HEIGHT_DP = 48;
    /**
     * The maximum width of button in dp.
     */
    private final int MAX_BUTTON_WIDTH_DP = 320;
    /**
     * Edge padding of the buttons in dp
     */
    private final int BUTTON_PADDING_DP = 21;
    /**
     * Inner margin of the button text in dp.
     */
    private final int BUTTON_MARGIN_DP = 14;

    /**
     * Compact-layout sizes: the title gets a fixed 46dp band, and the description is capped at
     * 115dp, with 15dp below it when present.
     */
    private final int PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP = 8;
    private final int PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP = 46;
    private final int PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP = 19;
    private final int PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP = 15;
    private final int PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP = 115;
    private final int PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP = 17;

    /**
     * Title size used by the wide layout; it replaces any size set earlier on mTitle.
     */
    private final int WIDE_TITLE_TEXT_SIZE_SP = 24;

    /**
     * Wide-layout description text size and the padding around the description inside the
     * right-hand column.
     */
    private final int WIDE_DESCRIPTION_TEXT_SIZE_SP = 18;
    private final int WIDE_DESCRIPTION_VERTICAL_PADDING_DP = 8;
    private final int WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP = 17;

    /**
     * WIDE is 0, which is also the default of mLayoutType, so the view counts as wide until the
     * first onMeasure with an entry sets the type.
     */
    private static final int WIDE = 0;
    private static final int PORTRAIT_COMPACT = 1;
    @IntDef({WIDE, PORTRAIT_COMPACT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LayoutType {}

    private Context mContext;

    /**
     * Registered as the view-model listener in the constructor; it also receives each entry and
     * the cover click.
     */
    private final @NonNull LatestIssueViewInteractor mInteractor;

    private View mIssueView;
    private TextView mTitle;
    private TextView mIssueDescription;
    private TextView mNoIssueAccessLabel;
    private List<Button> mButtons;
    /**
     * When true, the compact layout reserves the horizontal margin on both sides; when false, on
     * one side only.
     */
    private boolean mUseInternalPaddingInPortraitMode = true;

    private final ColorConfiguration mColorConfiguration;
    private UserProfile mUserProfile;

    @Nullable
    private CatalogEntry mIssue;
    /**
     * Entry whose cover was last loaded, compared by reference in onLayout to decide whether a
     * reload is needed.
     */
    @Nullable
    private CatalogEntry mLastLayoutIssue;

    /**
     * Set in onMeasure by calculateLayoutType and read in onLayout to choose the layout routine.
     */
    private int mLayoutType;

    // The sizes the cover is allowed to be.
    private IntSize mMaxCoverSize;

    // The sizes we would prefer to use (for calculation measurement).
    private IntSize mPortraitCoverSize;
    /**
     * Preferred cover sizes for the portrait and landscape display orientations, both computed in
     * each onMeasure that has an entry.
     */
    private IntSize mLandscapeCoverSize;

    /**
     * Size the cover is actually given. The wide path assigns one of the two preferred sizes by
     * reference, so this field can share an object with mPortraitCoverSize or mLandscapeCoverSize.
     */
    private IntSize mCoverSize;

    /**
     * Uses null attributes, so the view relies only on the code-side configuration below.
     */
    public LatestIssueView(Context context, @NonNull LatestIssueViewInteractor interactor) {
        this(context, interactor, null);
    }

    public LatestIssueView(Context context, @NonNull LatestIssueViewInteractor interactor, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInteractor = interactor;
        // Hooks this view up before any state is set, so button updates from the interactor reach
        // onViewModelUpdate.
        mInteractor.setViewModelListener(this);
        mUserProfile = UserProfile.newInstance(context);

        mColorConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        // Inflated without attaching to this view; setupSubviews adds it explicitly so its order
        // among the children is controlled there.
        mIssueView = LayoutInflater.from(mContext).inflate(R.layout.m_issue_view, this, false);
        mTitle = new TextView(mContext);
        mIssueDescription = new TextView(mContext);
        mNoIssueAccessLabel = new TextView(mContext);
        mNoIssueAccessLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mNoIssueAccessLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mButtons = new ArrayList<>();

        setBackgroundColor(mColorConfiguration.getLatestIssueBackground().colorForCurrentTheme(context));

        // One shared text color for the title, description and label, picked from a two-color
        // group for the current theme.
        int color = new ColorGroup(Color.WHITE, Color.argb(255, 112, 112, 112)).colorForCurrentTheme(context);
        mTitle.setTextColor(color);
        mIssueDescription.setTextColor(color);
        mNoIssueAccessLabel.setTextColor(color);

        // Applies the configured title font and size when the app config provides one. Both layout
        // routines call setTextSize on the title, so the configured size holds only until the
        // first layout.
        if (mUserProfile.getAppConfig() != null && mUserProfile.getAppConfig().libraryEditionsDisplayConfig != null) {
            LibraryEditionsDisplayConfig cfg = mUserProfile.getAppConfig().libraryEditionsDisplayConfig;
            mTitle.setTypeface(AssetPackHolderKt.typeface(cfg.getLatestIssue().getTitle().getName()));
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, cfg.getLatestIssue().getTitle().getSize());
        }
        // Must run after the text views exist, because it attaches listeners and adds them as
        // children.
        setupSubviews();
    }

    /**
     * Converts the dp margin to pixels and adds the button stroke width, truncating each part
     * separately. For example, at density 2, 14dp gives 28px plus the stroke width.
     */
    private static int buttonInnerMargin(Context context, int marginDp) {
        return (int) Helpers.convertDpToPixels(context, marginDp) + (int) context.getResources().getDimension(R.dimen.m_button_stroke_width);
    }

    /**
     * The label text and the button set both change child heights, so a layout is requested after
     * rebuilding them.
     */
    @Override
    public void onViewModelUpdate(LatestIssueButtonsViewModel model) {
        mNoIssueAccessLabel.setText(model.noAccessToIssueString);
        createButtons(model.buttons);
        requestLayout();
    }

    /**
     * Rebuilds the buttons from scratch. Old buttons are removed from both the view tree and the
     * list first, so repeated updates do not pile up children.
     */
    private void createButtons(List<LatestIssueButtonViewModel> buttonsViewModels) {
        for (Button button : mButtons) {
            removeView(button);
        }
        mButtons.clear();

        UiConfiguration uiCfg = mUserProfile.getUIConfiguration();
        for (LatestIssueButtonViewModel buttonViewModel: buttonsViewModels) {
            Button button = new Button(new ContextThemeWrapper(mContext, R.style.Maggio_Button));
            // Only buttonType 1 gets the special style; every other value gets the normal style.
            if (buttonViewModel.buttonType != 1) {
                mColorConfiguration.setButtonStyleNormal(button, uiCfg.getButtonStyle(false));
            } else {
                mColorConfiguration.setButtonSpecialStyle(button, uiCfg.getButtonStyle(true));
            }
            button.setText(buttonViewModel.title);
            button.setOnClickListener(buttonViewModel.action);
            if (mUserProfile.getAppConfig() != null && mUserProfile.getAppConfig().libraryEditionsDisplayConfig != null) {
                // The configured default button style is applied after the color styling, so it
                // runs last on each button.
                ButtonConfiguratorKt.configureButtonStyle(button, mUserProfile.getAppConfig().libraryEditionsDisplayConfig.getLatestIssue().getDefaultButton());
            }
            // List order follows the view-model order, which both layouts use as top-to-bottom
            // order.
            addView(button);
            mButtons.add(button);
        }
    }

    /**
     * Updates the text at once and passes the entry to the interactor. It requests layout so
     * onMeasure recomputes the cover size; a null entry clears both texts and makes onMeasure skip
     * child measurement.
     */
    public void setIssue(@Nullable CatalogEntry issue) {
        mIssue = issue;
        setIssueData();
        mInteractor.setIssue(issue);
        requestLayout();
    }

    /**
     * After the first global layout, counts how many whole lines fit in the view's height and sets
     * that as maxLines, so END ellipsizing cuts at a full line. For example, 230px tall with a
     * 46px line height gives 5 lines. A height under one line gives 0. The listener removes
     * itself, so this runs once.
     */
    private void addObserverForSettingMaxLines(final TextView textView) {
        ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int heightOfText = textView.getHeight();
                int numberOfLines = heightOfText / textView.getLineHeight();
                textView.setMaxLines(numberOfLines);

                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * A click on the cover goes to the interactor's default action. Children are added as cover,
     * title, description and label, and createButtons adds buttons after them. The four sizes
     * start at zero so a layout pass before any entry sees an empty cover.
     */
    private void setupSubviews() {
        mIssueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mInteractor.defaultActionClick();
            }
        });
        mTitle.setGravity(Gravity.CENTER);
        mIssueDescription.setEllipsize(TextUtils.TruncateAt.END);
        addObserverForSettingMaxLines(mIssueDescription);
        addView(mIssueView);
        addView(mTitle);
        addView(mIssueDescription);
        addView(mNoIssueAccessLabel);

        mPortraitCoverSize = new IntSize(0, 0);
        mLandscapeCoverSize = new IntSize(0, 0);
        mMaxCoverSize = new IntSize(0, 0);
        mCoverSize = new IntSize(0, 0);
    }

    /**
     * A null entry sets both texts to null, which the layouts treat as empty.
     */
    private void setIssueData() {
        mTitle.setText(mIssue != null ? mIssue.getName() : null);
        mIssueDescription.setText(mIssue != null ? mIssue.getDescription() : null);
    }

    /**
     * Orientation comes from the display size, not from this view's bounds. The cover is loaded
     * only when there is an entry and either the bounds changed or the entry differs from the last
     * loaded one. mLastLayoutIssue is updated only after a load, so an entry lacking cover
     * properties logs the warning again on each later layout.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        IntSize displaySize = ImageLoading.displaySize(getContext());
        boolean isPortrait = displaySize.width < displaySize.height;

        if (mLayoutType == PORTRAIT_COMPACT) {
            onLayoutPortraitCompact(changed, l, t, r, b);
        } else {
            onLayoutWide(changed, l, t, r, b, isPortrait);
        }

        /* Load appropriate size image. */
        if (mIssue != null && (changed || mLastLayoutIssue != mIssue)) {
            IntSize coverImageSize = mIssue.getCoverImageSize();
            String coverImageUrl = mIssue.getCoverImageUrl();

            if (coverImageSize != null && coverImageUrl != null) {
                ImageView view = mIssueView.findViewById(R.id.m_image);
                // Passes the laid-out cover size, the larger of the two preferred sizes, and a
                // thumbnail limit derived from the source size.
                ImageLoading.loadCoverImages(mCoverSize, mMaxCoverSize, ImageLoading.maximumSizeForCoverThumbnail(getContext(), coverImageSize), coverImageUrl, view);
                mLastLayoutIssue = mIssue;
            } else {
                Log.warn("Required cover image properties missing.");
            }
        }
    }

    /**
     * Converts pixels to dp with truncation; widths up to 600dp are compact. For example, 1080px
     * at density 2.625 is 411dp, which is compact, and 1600px at density 2 is 800dp, which is
     * wide.
     */
    private int calculateLayoutType(int width, int height) {
        int widthDp = (int)(width / this.getContext().getResources().getDisplayMetrics().density);
        return widthDp <= 600 ? PORTRAIT_COMPACT : WIDE;
    }

    /**
     * Stacks cover, title, description, label and buttons from the top. It relies on onMeasure
     * having set mCoverSize and measured the description.
     */
    private void onLayoutPortraitCompact(boolean changed, int l, int t, int r, int b) {
        // We use space above and between subviews to
        // create edge-padding. It is therefore unnecessary
        // to also add edge-padding through padding so minus
        // is subtracted from the measured height during
        // measurement to compensate for that.
        int measuredWidth = r - l;

        int padding = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
        int fullWidth;

        if (mUseInternalPaddingInPortraitMode) {
            fullWidth = measuredWidth - padding * 2;

        } else {
            fullWidth = measuredWidth - padding;
        }

        // Find a where to position the cover image so it's centered horizontally.
        int coverX;

        // Centers the cover when it is narrower than the usable width; otherwise it is pinned at
        // the left margin. For example, width 1080, margin 48 on both sides gives usable width
        // 984, and a 600px cover gives coverX (1080-600)/2 = 240.
        if (mCoverSize.width < fullWidth) {
            coverX = (int) ((measuredWidth - mCoverSize.width) / 2.0f);
        } else {
            coverX = padding;
        }

        mIssueView.layout(coverX, padding, coverX + mCoverSize.width, padding + mCoverSize.height);

        int currentY = padding + mCoverSize.height;

        // The title gets a fixed-height, full-width band and is centered by its gravity.
        final int titleHeight = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP);
        mTitle.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        mTitle.layout(0, currentY, measuredWidth, currentY + titleHeight);

        currentY += titleHeight;

        // Uses the height measured in onMeasure, which is capped at 115dp. Empty text skips both
        // the description and its bottom spacing.
        int descriptionHeight = TextUtils.isEmpty(mIssueDescription.getText()) ? 0 : mIssueDescription.getMeasuredHeight();
        if (descriptionHeight > 0) {
            // Measuring the description is posponed and done according to the given
            // width and is always as high as the text demands up to a max height.
            mIssueDescription.layout(padding, currentY, padding + fullWidth, currentY + descriptionHeight);
            currentY += descriptionHeight;

            currentY += (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
        }

        currentY += (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);

        int buttonWidth = getButtonWidth(measuredWidth);
        int buttonHeight;
        int buttonMargin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);
        // Rounds the leftover width in half so buttons and the label are centered.
        int buttonX = Math.round((float)(measuredWidth - buttonWidth) / 2);
        // The no-access label sits directly above the buttons, sized like a button to fit its
        // text.
        if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
            buttonHeight = getNoAccessToIssueHeight(buttonWidth, buttonMargin);
            layoutNoIssueAccessLabel(buttonWidth, buttonHeight, buttonX, currentY);
            currentY += buttonHeight;
        }

        int interButtonSpacing = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);

        for (Button button : mButtons) {
            buttonHeight = getButtonHeight(buttonWidth, buttonMargin, button);
            button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
            button.layout(buttonX, currentY, buttonX + buttonWidth, currentY + button.getMeasuredHeight());
            // getHeight already reflects the layout call just made, so the advance equals the
            // button height plus the inter-button spacing.
            currentY += button.getHeight() + interButtonSpacing;
        }
    }

    /**
     * Measures exactly to the given box before placing it, so the label's measured height equals
     * the requested height.
     */
    private void layoutNoIssueAccessLabel(int width, int height, int x, int y) {
        mNoIssueAccessLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mNoIssueAccessLabel.layout(x, y, x + width, y + mNoIssueAccessLabel.getMeasuredHeight());
    }

    /**
     * Places the cover at top-left and uses the remaining width as a right-hand column. The title
     * goes at the top of the column, the buttons at the bottom, and the description fills the
     * space between them.
     */
    private void onLayoutWide(boolean changed, int l, int t, int r, int b, boolean isPortrait) {
        // We use space above and between subviews to
        // create edge-padding. It is therefore unnecessary
        // to also add edge-padding through padding so minus
        // is subtracted from the measured height during
        // measurement to compensate for that.
        int measuredHeight = b - t;

        int padding = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
        int currentY = padding;

        // Layout the cover image
        mIssueView.layout(padding, currentY, padding + mCoverSize.width, currentY + mCoverSize.height);

        // Layout the title
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_TITLE_TEXT_SIZE_SP);

        int horizontalSpace = (r - l) - (padding + mCoverSize.width);
        int titleX = padding + mCoverSize.width;
        // An unspecified height lets the title wrap to as many lines as its text needs.
        mTitle.measure(MeasureSpec.makeMeasureSpec(horizontalSpace, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mTitle.layout(titleX, currentY, titleX + horizontalSpace, currentY + mTitle.getMeasuredHeight());

        int buttonsHeight = 0;
        int buttonWidth = getButtonWidth(horizontalSpace);
        int buttonHeight = 0;
        int spacing = (int) Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_VERTICAL_PADDING_DP);
        int buttonX = Math.round((float)(horizontalSpace - buttonWidth) / 2) + titleX;
        int buttonY = measuredHeight;

        int margin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);
        // Button heights are computed first so the stack can be bottom-aligned. For example, two
        // 120px buttons with 16px spacing total 256px, so the first starts at height - padding -
        // 256.
        if (!mButtons.isEmpty()) {
            ArrayList<Integer> heights = new ArrayList<>();

            int heightWithoutSpacing = 0;
            for (Button button : mButtons) {
                buttonHeight = getButtonHeight(buttonWidth, margin, button);
                heights.add(buttonHeight);
                heightWithoutSpacing += buttonHeight + spacing;
            }
            heightWithoutSpacing -= spacing;
            buttonsHeight = heightWithoutSpacing;
            int btnY = measuredHeight - padding - buttonsHeight;
            buttonY = btnY;
            for (Button button : mButtons) {
                // Looks up each height by the button's position in the list; each button object
                // appears once, so the index matches the first loop.
                buttonHeight = heights.get(mButtons.indexOf(button));
                button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
                button.layout(buttonX, btnY, buttonX + buttonWidth, btnY + button.getMeasuredHeight());
                btnY += buttonHeight + spacing;
            }
        }

        // The label is placed right above the first button, or, with no buttons, ending at the
        // bottom edge. Its height is added to buttonsHeight so the description leaves room for it.
        if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
            buttonHeight = getNoAccessToIssueHeight(buttonWidth, margin);
            buttonsHeight += buttonHeight;
            int layoutY = buttonY - buttonHeight;
            layoutNoIssueAccessLabel(buttonWidth, buttonHeight, buttonX, layoutY);
        }

        if (mIssue != null && !TextUtils.isEmpty(mIssue.getDescription())) {
            spacing = (int) Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_VERTICAL_PADDING_DP);
            int xPadding = (int) Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP);

            // The description gets the height left after the top and bottom padding, the spacing,
            // the title and the whole button area, as an AT_MOST limit.
            int maxHeight = measuredHeight - padding * 2 - spacing - mTitle.getMeasuredHeight() - buttonsHeight;
            int descriptionWidth = horizontalSpace - xPadding * 2;

            int y = mTitle.getMeasuredHeight() + padding + spacing;
            mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_DESCRIPTION_TEXT_SIZE_SP);
            mIssueDescription.measure(MeasureSpec.makeMeasureSpec(descriptionWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));

            int left = titleX + xPadding;
            mIssueDescription.layout(left, y, left + descriptionWidth, y + mIssueDescription.getMeasuredHeight());
        }
    }

    /**
     * A button's height is its text height, wrapped to the width inside the margins, plus the
     * margin above and below.
     */
    private static int getButtonHeight(int buttonWidth, int margin, Button button) {
        CharSequence buttonText = button.getText();
        return 2 * margin + UIUtils.getTextHeight(buttonText.toString(),
                buttonWidth - 2 * margin, button.getTextSize(), button.getTypeface());
    }

    /**
     * Subtracts 21dp per side and caps the result at 320dp. For example, at density 2 a 1080px
     * width gives min(996, 640) = 640, and a 700px width gives 616.
     */
    private int getButtonWidth(int width) {
        return (int) Math.min(width - 2 * Helpers.convertDpToPixels(mContext, BUTTON_PADDING_DP), Helpers.convertDpToPixels(mContext, MAX_BUTTON_WIDTH_DP));
    }

    /**
     * Same rule as getButtonHeight, applied to the label's text, size and typeface.
     */
    private int getNoAccessToIssueHeight(int buttonWidth, int margin) {
        CharSequence noAccessToIssueText = mNoIssueAccessLabel.getText();
        return 2 * margin + UIUtils.getTextHeight(noAccessToIssueText.toString(),
                buttonWidth - 2 * margin, mNoIssueAccessLabel.getTextSize(), mNoIssueAccessLabel.getTypeface());
    }

    /**
     * Sizes the cover for both display orientations and picks the layout type. In the compact case
     * it also measures the description and sums the stacked heights. Width is always taken from
     * the spec size.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);

        // Without an entry there is no cover size, so the spec sizes are taken as they are and the
        // children are not measured.
        if (mIssue == null) {
            setMeasuredDimension(width, height);
            return;
        }

        IntSize displaySize = ImageLoading.displaySize(getContext());
        // Short and long display sides, used to derive both orientations' limits independent of
        // the current rotation.
        int portraitWidth = Math.min(displaySize.width, displaySize.height);
        int portraitHeight = Math.max(displaySize.width, displaySize.height);

        int padding = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

        IntSize sourceSize = mIssue.getCoverImageSize();

        // The portrait limit is the short side minus four margins by the long side minus eight;
        // the landscape limit is the long side minus four margins by the short side minus ten.
        int portraitPaddingPadded = (portraitWidth - (padding * 4));
        int availablePortraitHeight = (portraitHeight - (padding * 8));

        int landscapePaddingPadded = (portraitHeight - (padding * 4));
        int availableLandscapeHeight = (portraitWidth - (padding * 10));

        mLayoutType = calculateLayoutType(width, height);

        // In the wide layout the cover gets only 60% of the portrait width, leaving the rest for
        // the text column.
        if (mLayoutType == WIDE) {
            // Get the different image size options
            //
            // The portrait maximum size is always the same since we display
            // the children side by side and the maximum width of the image is
            // a constant percentage of the total available width.
            //
            // In landscape mode the image size depends on if its measured in
            // the portrait orientation or landscape orientation and that we
            // don't want to see the same image in two different sizes depending
            // on orientation. We make sure that the maximum size of the image
            // is always based on the smallest sizes of the two.
            portraitPaddingPadded = (int)(portraitPaddingPadded * 0.6);
        }

        // Calculation portrait scale size type
        IntSize maxSize = mMaxCoverSize.copy();
        maxSize.setSize(portraitPaddingPadded, availablePortraitHeight);
        IntSize.scaleSizeToMaxSize(sourceSize, maxSize, mPortraitCoverSize);

        // Calculation landscape scale size type
        maxSize = mMaxCoverSize.copy();
        maxSize.setSize(landscapePaddingPadded, availableLandscapeHeight);
        IntSize.scaleSizeToMaxSize(sourceSize, maxSize, mLandscapeCoverSize);

        // The wider of the two preferred sizes becomes the maximum cover size passed to image
        // loading, shared by reference rather than copied.
        if (mPortraitCoverSize.width > mLandscapeCoverSize.width) {
            mMaxCoverSize = mPortraitCoverSize;
        } else {
            mMaxCoverSize = mLandscapeCoverSize;
        }

        int neededHeight;
        // The wide height covers only the cover plus padding above and below; the text and buttons
        // must fit beside it.
        if (mLayoutType == WIDE) {
            boolean isPortrait = displaySize.width < displaySize.height;
            if (!isPortrait) {
                mCoverSize = mLandscapeCoverSize;
            } else {
                mCoverSize = mPortraitCoverSize;
            }
            neededHeight = padding * 2 + mCoverSize.height;
        } else if (mLayoutType == PORTRAIT_COMPACT){
            int availableWidth = width;
            IntSize maxCoverSize = mMaxCoverSize.copy();

            if (mUseInternalPaddingInPortraitMode) {
                availableWidth -= padding * 2;
            } else {
                availableWidth -= padding;
            }

            // With a bounded height, or without a source size, the cover is bounded by the spec
            // height. With an unspecified height, the bound follows the source aspect ratio so
            // width alone limits it. For example, an 800x1200 source at 984px wide gives a 1476px
            // bound.
            if (heightMode != MeasureSpec.UNSPECIFIED || sourceSize == null) {
                maxCoverSize.setSize(availableWidth, height);

            } else {
                maxCoverSize.setSize(availableWidth, sourceSize.height * availableWidth / sourceSize.width);
            }

            IntSize.scaleSizeToMaxSize(sourceSize, maxCoverSize, mCoverSize);
            int titleHeight = (int) (Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP));

            int descriptionSpacing = 0;
            if (!TextUtils.isEmpty(mIssue.getDescription())) {
                // Holds the spacing in dp and doubles as the flag that a description exists.
                descriptionSpacing = PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP;
            }
            int descriptionHeight = 0;
            if (descriptionSpacing != 0) {
                int descriptionMaxHeight = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP);
                mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP);
                // Measured here so onLayoutPortraitCompact can read the description's measured
                // height; the text size is set first so the measurement uses it.
                mIssueDescription.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(descriptionMaxHeight, MeasureSpec.AT_MOST));
                descriptionHeight = mIssueDescription.getMeasuredHeight() + (int) Helpers.convertDpToPixels(mContext, descriptionSpacing);
            }

            int spacing = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
            // Starts from the top spacing above the buttons; each button then adds its height plus
            // one spacing, including after the last button.
            int fullHeightOfButtons = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);
            int buttonWidth = getButtonWidth(width);
            int margin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);
            int noAccessLabelHeight = 0;
            if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
                noAccessLabelHeight = getNoAccessToIssueHeight(buttonWidth, margin);
            }
            for(Button button : mButtons) {
                fullHeightOfButtons += getButtonHeight(buttonWidth, margin, button) + spacing;
            }

            neededHeight = padding * 2 + mCoverSize.height + titleHeight + descriptionHeight + noAccessLabelHeight + fullHeightOfButtons;

        } else {
            // Reached only if mLayoutType holds a value other than the two that
            // calculateLayoutType returns.
            throw new IllegalStateException("unknown layout type: " + mLayoutType);
        }

        ImageView imageView = mIssueView.findViewById(R.id.m_image);
        ViewGroup.LayoutParams imageViewLayoutParams = imageView.getLayoutParams();

        // Gives the inner image the cover size so the inflated cover view measures exactly to it
        // on the next line.
        imageViewLayoutParams.width = mCoverSize.width;
        imageViewLayoutParams.height = mCoverSize.height;
        imageView.setLayoutParams(imageViewLayoutParams);

        mIssueView.measure(MeasureSpec.makeMeasureSpec(mCoverSize.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mCoverSize.height, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, neededHeight);
    }

    /**
     * Read by the next measure and layout of the compact arrangement; this setter does not request
     * a layout itself.
     */
    public void setUseInternalPaddingInPortraitMode(boolean useInternalPaddingInPortraitMode) {
        mUseInternalPaddingInPortraitMode = useInternalPaddingInPortraitMode;
    }
}
