/*
 * Draws an image button as a translucent dark backdrop with four light squares in a two-by-two
 * grid. All painting happens in onDraw, which never calls the superclass onDraw, so the image
 * view's own drawable painting is skipped. The two Paint fields are reused on every draw, and only
 * their colours are set each time.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class GridImageButton extends androidx.appcompat.widget.AppCompatImageButton {
    private final Paint mBackgroundColor = new Paint();
    private final Paint mSquareColor = new Paint();

    public GridImageButton(Context context) {
        super(context);
    }

    public GridImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        mBackgroundColor.setColor(0x66000000);
        canvas.drawRect(0, 0, viewWidth, viewHeight, mBackgroundColor);

        int centreX = viewWidth / 2;
        // Square side and gap both scale with the shorter view edge. For a 100 by 100 view,
        // centreX is 50, the side is 17 and the margin is 4. The top-left square then spans 29 to
        // 46, and the top-right square starts at 54, leaving a gap of 8.
        int positionCentreSquare = (int) (Math.min(viewWidth, viewHeight) * 0.17F);
        int squareMargin = (int) (Math.min(viewWidth, viewHeight) * 0.04F);
        mSquareColor.setColor(0xaaeeeeee);

        // grid
        canvas.drawRect(centreX - squareMargin - positionCentreSquare,
                centreX - squareMargin - positionCentreSquare,
                centreX - squareMargin,
                centreX - squareMargin,
                mSquareColor);
        // Top-right square, mirrored across the centre from the first one.
        canvas.drawRect(centreX + squareMargin,
                centreX - squareMargin - positionCentreSquare,
                centreX + squareMargin + positionCentreSquare,
                centreX - squareMargin,
                mSquareColor);
        // Bottom-left square, below the centre by the margin.
        canvas.drawRect(centreX - squareMargin - positionCentreSquare,
                centreX + squareMargin,
                centreX - squareMargin,
                centreX + squareMargin + positionCentreSquare,
                mSquareColor);
        // Bottom-right square, completing the grid.
        canvas.drawRect(centreX + squareMargin,
                centreX + squareMargin,
                centreX + squareMargin + positionCentreSquare,
                centreX + squareMargin + positionCentreSquare,
                mSquareColor);
    }
}
