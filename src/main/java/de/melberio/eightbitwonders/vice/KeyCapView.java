/*
 * Draws a keycap button whose labels come from XML attributes. initFromAttributes sets up the
 * paints and reads the text and code attributes. onDraw then picks one of eight layouts by which
 * of mainText, subText, bottomText, extraText, topCode and keyCode are set. Each layout places
 * text through drawFittedText, drawTwoLines or drawTwoLabels, which size it with fitTextSize
 * against drawRect. Size lists are given in dp and turned into pixels by getScaledSizes, whose
 * results all instances share through a static map. The paints are state shared between the
 * helpers, so each draw step depends on the size and alignment the previous step left behind.
 */
package de.melberio.eightbitwonders.vice;

import de.melberio.eightbitwonders.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import de.melberio.eightbitwonders.EmulationUi;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A replica of a keycap in an emulated computer keyboard.
 */
abstract class KeyCapView extends AppCompatButton {

    /**
     * Maps a screen width in pixels to a ScaledSizes instance. Because the map is static, one
     * entry serves every keycap on a screen of that width, and entries are only ever added.
     */
    private static final Map scaledSizesCache = new LinkedHashMap<>();

    private String mainText;
    private int shiftState;
    private String subText;
    /**
     * A topCode or keyCode of 0 means no glyph, and onDraw tells its layouts apart by which of the
     * two codes are nonzero.
     */
    private int keyCode;
    private int topCode;
    private int row;

    private int col;
    private String extraText;
    private String bottomText;
    /**
     * The accessors read 1 as locked, 2 as latched and 4 as sticky, while 0 is inactive. Any other
     * nonzero value is active without matching any of those three.
     */
    private int keyKind;
    private boolean highlighted;
    /**
     * Set at the end of initFromAttributes and handed out by getOriginalColor.
     */
    private Drawable originalColor = null;

    private final Paint mainPaint = new Paint();
    private final Paint subPaint = new Paint();
    private final Paint symbolPaint = new Paint();
    private final Paint colorPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private final Rect symbolBounds = new Rect();
    private final Rect altSymbolBounds = new Rect();
    /**
     * Sizes in dp, smallest first. fitTextSize starts at the last entry and steps toward the
     * first, so every list here must stay in ascending order.
     */
    private final List mainSizes = Arrays.asList(10f, 12.5f, 15.7f, 20f);
    private final List subSizes = Arrays.asList(8f, 10f, 12f);
    private final List symbolSizes = Arrays.asList(5f, 8f, 10f, 12.5f, 15f);

    /**
     * Scratch rectangles for measuring text and the drawing area.
     */
    private final Rect textBounds = new Rect();
    private final Rect barBounds = new Rect();
    private final Rect drawRect = new Rect();

    KeyCapView(Context context,
               AttributeSet attrs) {
        super(context, attrs);

        initFromAttributes(context,
                           attrs);
    }

    /**
     * Fits the text to the given shares of drawRect, then puts the baseline one ascent below 10%
     * of the height, so the text's top sits near the upper edge. For example, a height of 80 and
     * an ascent of -20 give a baseline of 28.
     */
    private void drawFittedText(Canvas canvas,
                                String text,
                                Paint paint,
                                float x,
                                List sizes,
                                float widthPercent,
                                float heightPercent) {
        fitTextSize(text,
                    paint,
                    sizes,
                    widthPercent,
                    heightPercent);
        canvas.drawText(text,
                        x,
                        drawRect.height() * 0.1f - paint.getFontMetricsInt().ascent,
                        paint);
    }

    /**
     * Fits each line on its own, then draws both at the smaller of the two sizes so they match.
     * Line1's descent ends at the vertical middle and line2's ascent starts there. With a null
     * line2, only line1 is fitted and drawn, in the upper half.
     */
    private void drawTwoLines(Canvas canvas,
                              String line1,
                              String line2,
                              Paint paint,
                              float x,
                              List sizes,
                              float widthPercent,
                              float heightPercent) {
        fitTextSize(line1,
                    paint,
                    sizes,
                    widthPercent,
                    heightPercent);
        // Saved here because fitting line2 overwrites the paint's text size.
        final float textSize1 = paint.getTextSize();
        if (line2 != null) {
            fitTextSize(line2,
                        paint,
                        sizes,
                        widthPercent,
                        heightPercent);
        }
        paint.setTextSize(Math.min(textSize1,
                                   paint.getTextSize()));
        canvas.drawText(line1,
                        x,
                        drawRect.height() / 2f - paint.getFontMetricsInt().descent,
                        paint);
        if (line2 != null) {
            canvas.drawText(line2,
                            x,
                            drawRect.height() / 2f - paint.getFontMetricsInt().ascent,
                            paint);
        }
    }

    /**
     * Unlike drawTwoLines, each label keeps its own paint and size list and is fitted to half the
     * height. Label1 ends at the vertical middle, label2 starts there, and a null label is
     * skipped.
     */
    private void drawTwoLabels(Canvas canvas,
                               String label1,
                               String label2,
                               Paint paint1,
                               Paint paint2,
                               float x,
                               List sizes1,
                               List sizes2,
                               float widthPercent) {
        if (label1 != null) {
            fitTextSize(label1,
                    paint1,
                    sizes1,
                    widthPercent,
                    0.5f);
            // A symbol label is placed by subPaint's descent rather than the symbol font's, so it
            // lines up with where sub labels end.
            if (paint1 == symbolPaint) {
                canvas.drawText(label1,
                        x,
                        drawRect.height() / 2f - subPaint.getFontMetricsInt().descent,
                        paint1);
            } else {
                canvas.drawText(label1,
                        x,
                        drawRect.height() / 2f - paint1.getFontMetricsInt().descent,
                        paint1);
            }
        }
        if (label2 != null) {
            fitTextSize(label2,
                        paint2,
                        sizes2,
                        widthPercent,
                        0.5f);
            canvas.drawText(label2,
                            x,
                            drawRect.height() / 2f - paint2.getFontMetricsInt().ascent,
                            paint2);
        }
    }

    /**
     * Access to a cache of sizes scaled to pixels, keyed by the screen width in pixels.
     */
    private static ScaledSizes getScaledSizes(final DisplayMetrics metrics,
                                              final List sizesDp1,
                                              final List sizesDp2,
                                              final List sizesDp3) {
        // Only the lists passed on the first call for a given width are captured. Later calls with
        // other lists get that same entry back.
        if (!scaledSizesCache.containsKey(metrics.widthPixels)) {
            scaledSizesCache.put(metrics.widthPixels,
                                 new ScaledSizes() {

                                     private final List sizes1Cache = new LinkedList<>();
                                     private final List sizes2Cache = new LinkedList<>();
                                     private final List sizes3Cache = new LinkedList<>();

                                     @Override
                                     public List getMainSizes() {
                                         // The conversion happens lazily on first request.
                                         // TypedValue.applyDimension multiplies dp by the display
                                         // density, so 12.5 dp at density 2 gives 25 px.
                                         if (sizes1Cache.isEmpty()) {
                                             for (Float value : (List<Float>) sizesDp1) {
                                                 sizes1Cache.add(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics));
                                             }
                                         }
                                         return sizes1Cache;
                                     }

                                     @Override
                                     public List getSubSizes() {
                                         if (sizes2Cache.isEmpty()) {
                                             for (Float value : (List<Float>) sizesDp2) {
                                                 sizes2Cache.add(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics));
                                             }
                                         }
                                         return sizes2Cache;
                                     }

                                     @Override
                                     public List getSymbolSizes() {
                                         if (sizes3Cache.isEmpty()) {
                                             for (Float value : (List<Float>) sizesDp3) {
                                                 sizes3Cache.add(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics));
                                             }
                                         }
                                         return sizes3Cache;
                                     }

                                 });
        }
        return (ScaledSizes) scaledSizesCache.get(metrics.widthPixels);
    }

    /**
     * Narrows the code to a char, so only values up to 0xFFFF map to themselves.
     */
    private String charString(int asciiValue) {
        return Character.toString((char) asciiValue);
    }

    /**
     * Shrink text size until the text fits into the given share of the drawing area,
     * or the smallest size is reached.
     */
    private void fitTextSize(String text,
                             Paint paint,
                             List sizesDp,
                             float maxWidthPercent,
                             float maxHeightPercent) {
        // Starting one past the end makes the first pass use the last and largest size. The list
        // must not be empty, since get(-1) would throw.
        int index = sizesDp.size();
        // Example with sizes 16, 20 and 24 px, a 100 px wide rect and a width share of 1: if the
        // text measures 110 px at 24, the loop retries at 20 and stops there at about 92 px. The
        // loop always stops at 16, whether or not the text fits.
        do {
            paint.setTextSize((float) sizesDp.get(--index));
            paint.getTextBounds(text,
                                0,
                                text.length(),
                                textBounds);
            // The height of '|' stands in for the line height, so the height check gives the same
            // result for any text at a given size.
            paint.getTextBounds("|",
                                0,
                                1,
                                barBounds);
        } while (index > 0
              && (Math.abs(maxWidthPercent * drawRect.width()) < Math.abs(textBounds.width())
               || Math.abs(maxHeightPercent * drawRect.height()) < Math.abs(barBounds.height())));
    }

    /**
     * Called from the constructor. It sets up the paints, reads the keyCap attributes and records
     * the starting background.
     */
    protected void initFromAttributes(Context context, AttributeSet attrs) {
        // This holds for the freshly created paints and stops holding once symbolPaint has the
        // asset font, so the setup block runs only on the first call for an instance.
        if (symbolPaint.getTypeface() == mainPaint.getTypeface()) {
            for (final Paint paint : Arrays.asList(symbolPaint, strokePaint)) {
                // Both symbol paints get the asset font, fill style, centring and the symbol
                // colour. strokePaint is switched to STROKE afterwards so it outlines the boxes
                // that onDraw draws around symbols.
                paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/cbm.ttf"));
                paint.setStyle(Style.FILL);
                paint.setTextAlign(Align.CENTER);
                paint.setColor(getResources().getColor(R.color.keySymbolText));
            }

            symbolPaint.setStyle(Style.FILL);
            strokePaint.setStyle(Style.STROKE);
            colorPaint.setTextAlign(Align.LEFT);
            colorPaint.setColor(getResources().getColor(R.color.keyMainText));
            colorPaint.setAlpha(192);

            mainPaint.setTextAlign(Align.CENTER);

            // This measurement uses the default text size; onDraw measures again after fitting.
            symbolPaint.getTextBounds(Character.toString('\u00a6'),
                                      0,
                                      1,
                                      symbolBounds);
            symbolPaint.getTextBounds(Character.toString('\u00a7'),
                                      0,
                                      1,
                                      altSymbolBounds);

            subPaint.setAntiAlias(true);
            mainPaint.setAntiAlias(true);

            mainPaint.setColor(getResources().getColor(R.color.keyMainText));
            subPaint.setTextAlign(Align.CENTER);
            subPaint.setColor(getResources().getColor(R.color.keySymbolText));
            // The alphas are set after setColor, because setColor also replaces the alpha with the
            // colour's own.
            symbolPaint.setAlpha(192);
            strokePaint.setAlpha(192);
            subPaint.setAlpha(192);
        }
        // Without attributes, every label stays null and every code 0, so onDraw draws no labels
        // at all.
        if (attrs != null) {
            final TypedArray a = context.getResources().obtainAttributes(attrs,
                                                                         R.styleable.keyCap);
            // Unset attributes fall back to null strings or 0. The finally block recycles the
            // array even if reading fails.
            try {
                mainText = a.getString(R.styleable.keyCap_keyCapMainText);
                shiftState = a.getInt(R.styleable.keyCap_keyCapShiftState,
                                      0);
                subText = a.getString(R.styleable.keyCap_keyCapSubText);
                topCode = a.getInt(R.styleable.keyCap_keyCapTopCode,
                                   0);
                row = a.getInt(R.styleable.keyCap_keyCapRow,
                               0);
                col = a.getInt(R.styleable.keyCap_keyCapCol,
                               0);
                bottomText = a.getString(R.styleable.keyCap_keyCapBottomText);
                extraText = a.getString(R.styleable.keyCap_keyCapExtraText);
                keyCode = a.getInt(R.styleable.keyCap_keyCapKeyCode,
                                   0);
                keyKind = a.getInt(R.styleable.keyCap_keyCapKeyKind,
                                   0);
            } finally {
                a.recycle();
            }
            // The main label doubles as the accessibility description.
            setContentDescription(mainText);
        }

        // Taken after the super constructor has applied the XML background, so getOriginalColor
        // returns the view's starting background.
        originalColor = getBackground();
    }

    boolean isLatched() {
        return keyKind == 2;
    }

    boolean isActive() {
        return keyKind != 0;
    }

    int getCol() {
        return col;
    }

    String getMainText() {
        return mainText;
    }

    Drawable getOriginalColor() {
        return originalColor;
    }

    int getRow() {
        return row;
    }

    int getShiftState() {
        return shiftState;
    }

    protected String getTextValue() {

        return mainText;
    }

    /**
     * True when the code is in any of the four EmulationUi sets: joystick start, d-pad direction,
     * RC function or system keys.
     */
    protected boolean isEmulationKey(final int modernCode) {
        return EmulationUi.JOYSTICK_START_BUTTONS.contains(modernCode)
            || EmulationUi.JOYSTICK_DPAD_DIRECTION_BUTTONS.contains(modernCode)
            || EmulationUi.JOYSTICK_RC_FUNCTIONS.contains(modernCode)
            || EmulationUi.SYSTEM_KEYS.contains(modernCode);
    }

    boolean isLocked() {
        return keyKind == 1;
    }

    boolean isSticky() {
        return keyKind == 4;
    }

    /**
     * super.onDraw is not called, so the button's own text is not drawn; View.draw still paints
     * the background before this runs. The first matching branch wins. A null mainText, or a
     * combination no branch matches, leaves the keycap without labels.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // subSizes goes in the first slot and mainSizes in the second. So scaledSizes1Px holds the
        // scaled sub sizes, used with subPaint, and scaledSizes2Px the scaled main sizes, used
        // with mainPaint.
        final ScaledSizes scaledSizesDp = getScaledSizes(getResources().getDisplayMetrics(),
                                                         subSizes,
                                                         mainSizes,
                                                         symbolSizes);
        final List scaledSizes1Px = scaledSizesDp.getMainSizes();
        final List scaledSizes2Px = scaledSizesDp.getSubSizes();
        final List scaledSizes3Px = scaledSizesDp.getSymbolSizes();

        // drawRect must be filled before any helper runs, since fitTextSize and every baseline
        // read it.
        getDrawingRect(drawRect);
        // Horizontal centre, for example 50 for a 100 px wide key. The branches place labels at
        // fractions of it.
        final float centerX = drawRect.width() / 2f;
        if ((mainText != null)
         && (subText == null)
         && (bottomText == null)
         && (topCode == 0)
         && (keyCode == 0)
         && (extraText == null)) {
            // The text is split on newlines and only the first two parts are drawn.
            if (!mainText.contains("\n")) {
                drawFittedText(canvas,
                               mainText,
                               mainPaint,
                               centerX,
                               scaledSizes2Px,
                               1f,
                               0.5f);
            } else {
                final String[] lines = mainText.split("\n");
                drawTwoLines(canvas,
                             lines[0],
                             lines[1],
                             mainPaint,
                             centerX,
                             scaledSizes2Px,
                             1f,
                             0.5f);
            }
        } else if ((mainText != null)
                && (subText != null)
                && (extraText == null)
                && (bottomText == null)
                && (topCode == 0)
                && (keyCode == 0)) {
            // subText goes in the upper half and mainText in the lower half, both centred.
            drawTwoLabels(canvas,
                          subText,
                          mainText,
                          subPaint,
                          mainPaint,
                          centerX,
                          scaledSizes1Px,
                          scaledSizes2Px,
                          1f);
        } else if ((mainText != null)
                && (subText == null)
                && (keyCode != 0)
                && (topCode != 0)) {
            drawFittedText(canvas,
                           mainText,
                           mainPaint,
                           centerX,
                           scaledSizes2Px,
                           1f,
                           0.5f);

            // topCode right of the centre, keyCode left of it
            fitTextSize(charString(166),
                    symbolPaint,
                    scaledSizes3Px,
                    0.25f,
                    0.25f);
            // LEFT alignment makes the topCode glyph start right of the centre.
            symbolPaint.setTextAlign(Align.LEFT);
            // Measured again at the fitted size, so the boxes below match the glyph as drawn.
            symbolPaint.getTextBounds(Character.toString('\u00a6'),
                                      0,
                                      1,
                                      symbolBounds);
            // With a centerX of 100, the top glyph starts at x 110 and the key code glyph ends at
            // x 90, leaving a 20 px gap. Both baselines sit one main-text ascent below the middle.
            final String topLabel = charString(topCode);
            canvas.drawText(topLabel,
                            centerX * 1.1f,
                            drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent,
                            symbolPaint);
            // Draw a box around each symbol:
            final float topY = drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent - symbolBounds.height() - 2f;
            final float bottomY = drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent + 1f;
            // For a centerX of 100, the left box spans from 89 minus the symbol width to 92, and
            // the right box from 109 to 112 plus the width.
            canvas.drawRect(centerX * 0.9f - 1f - symbolBounds.width(),
                            topY,
                            centerX * 0.9f + 2f,
                            bottomY,
                            strokePaint);
            canvas.drawRect(centerX * 1.1f - 1f,
                            topY,
                            centerX * 1.1f + 2f + symbolBounds.width(),
                            bottomY,
                            strokePaint);
            // Key code 173 is shown as the mirrored glyph 189
            if (keyCode == 173) {
                // Flip the canvas horizontally around the centre
                canvas.scale(-1f,
                             1f,
                             centerX,
                             0f);
                // Still LEFT aligned at 1.1 × centerX, which the flip maps to 0.9 × centerX with
                // the glyph running leftward, so it fills the left box as other key codes do.
                canvas.drawText(charString(189),
                                centerX * 1.1f,
                                drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent,
                                symbolPaint);
                // Flip the canvas back:
                canvas.scale(-1f,
                             1f,
                             centerX,
                             0f);
            } else {
                // RIGHT alignment makes the glyph end at 0.9 × centerX, inside the left box.
                symbolPaint.setTextAlign(Align.RIGHT);
                canvas.drawText(charString(keyCode),
                                centerX * 0.9f,
                                drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent,
                                symbolPaint);
            }
        } else if ((mainText != null)
                && (subText != null)
                && (bottomText != null)
                && (topCode == 0)
                && (keyCode == 0)) {
            // Labels in the left half,
            drawTwoLabels(canvas,
                          subText,
                          mainText,
                          subPaint,
                          mainPaint,
                          centerX / 2f,
                          scaledSizes1Px,
                          scaledSizes2Px,
                          0.5f);
            // 1-2 lines of bottomText at the right edge:
            String[] lines = bottomText.split(" ");
            // Right alignment anchors bottomText at 95% of the view width. Both paints are set
            // back to CENTER at the end, because the label helpers on later frames expect centred
            // paints.
            subPaint.setTextAlign(Align.RIGHT);
            // Only the first two space-separated words are drawn; any further words are dropped.
            if (lines.length == 1) {
                drawFittedText(canvas,
                        lines[0],
                        subPaint,
                        0.95f * getWidth(),
                        scaledSizes1Px,
                        0.2f,
                        0.2f);
            } else {
                drawTwoLines(canvas,
                        lines[0],
                        lines[1],
                        subPaint,
                        0.95f * getWidth(),
                        scaledSizes1Px,
                        0.2f,
                        0.2f);
            }
            subPaint.setTextAlign(Align.CENTER);
            mainPaint.setTextAlign(Align.CENTER);
        } else if ((mainText != null)
                && (subText == null)
                && (keyCode == 0)
                && (topCode != 0)
                && (extraText == null)) {
            // mainText at top, topCode symbol centred below it
            drawFittedText(canvas,
                           mainText,
                           mainPaint,
                           centerX,
                           scaledSizes2Px,
                           1f,
                           0.5f);

            // Code 166 is fitted in place of the real glyph, so every topCode glyph gets the same
            // size within a quarter of the key's width and height.
            fitTextSize(charString(166),
                    symbolPaint,
                    scaledSizes3Px,
                    0.25f,
                    0.25f);
            symbolPaint.setTextAlign(Align.CENTER);
            symbolPaint.getTextBounds(Character.toString('\u00a6'),
                                      0,
                                      1,
                                      symbolBounds);
            // Centred on centerX, with its baseline one main-text ascent below the middle, inside
            // a box sized from the measured glyph.
            canvas.drawText(charString(topCode),
                            centerX,
                            drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent,
                            symbolPaint);
            // Draw a box around it:
            canvas.drawRect(centerX - symbolBounds.width() / 2f - 1f,
                            drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent - symbolBounds.height() - 1f,
                            centerX + symbolBounds.width() / 2f + 2f,
                            drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent + 1f,
                            strokePaint);
        } else if ((mainText != null)
                && (subText == null)
                && (keyCode == 0)
                && (topCode != 0)
                && (extraText != null)) {
            // mainText at top, topCode symbol right of the centre, extraText left of it:
            drawFittedText(canvas,
                           mainText,
                           mainPaint,
                           centerX,
                           scaledSizes2Px,
                           1f,
                           0.5f);

            fitTextSize(charString(166),
                    symbolPaint,
                    scaledSizes3Px,
                    0.25f,
                    0.25f);
            // The topCode glyph starts just right of the centre. extraText then goes RIGHT aligned
            // in the symbol font, ending at 0.9 × centerX.
            symbolPaint.setTextAlign(Align.LEFT);
            symbolPaint.getTextBounds(Character.toString('\u00a6'),
                                      0,
                                      1,
                                      symbolBounds);
            final String topLabel = charString(topCode);
            canvas.drawText(topLabel,
                            centerX * 1.1f,
                            drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent,
                            symbolPaint);
            // Draw a box around it:
            final float topY = drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent - symbolBounds.height() - 2f;
            final float bottomY = drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent + 1f;
            canvas.drawRect(centerX * 1.1f - 1f,
                            topY,
                            centerX * 1.1f + 2f + symbolBounds.width(),
                            bottomY,
                            strokePaint);
            symbolPaint.setTextAlign(Align.RIGHT);
            canvas.drawText(extraText,
                            centerX * 0.9f,
                            drawRect.height() / 2f - mainPaint.getFontMetricsInt().ascent,
                            symbolPaint);
        } else if ((mainText != null)
                && (subText != null)
                && (keyCode != 0)
                && (topCode == 0)) {
            // Three separate calls place subText in the upper half at 0.75 of the width, mainText
            // in the lower half at the centre, and the key code glyph in the upper half at 0.25 of
            // the width. The two labels each fit to half the width, the glyph to a quarter.
            drawTwoLabels(canvas,
                          subText,
                          null,
                          subPaint,
                          mainPaint,
                          centerX * 1.5f,
                          scaledSizes1Px,
                          scaledSizes2Px,
                          0.5f);
            drawTwoLabels(canvas,
                          null,
                          mainText,
                          subPaint,
                          mainPaint,
                          centerX,
                          scaledSizes1Px,
                          scaledSizes2Px,
                          0.5f);
            // Code 173 becomes glyph 189 here without mirroring. The glyph is sized from the sub
            // size list, not the symbol sizes.
            drawTwoLabels(canvas,
                          (keyCode == 173) ? charString(189) : charString(keyCode),
                          null,
                          symbolPaint,
                          mainPaint,
                          centerX * 0.5f,
                          scaledSizes1Px,
                          scaledSizes2Px,
                          0.25f);
        } else if ((mainText != null)
                && (subText != null)
                && (extraText != null)
                && (topCode == 0)) {
            drawTwoLabels(canvas,
                          subText,
                          null,
                          subPaint,
                          mainPaint,
                          centerX * 1.5f,
                          scaledSizes1Px,
                          scaledSizes2Px,
                          0.5f);
            drawTwoLabels(canvas,
                          null,
                          mainText,
                          subPaint,
                          mainPaint,
                          centerX,
                          scaledSizes1Px,
                          scaledSizes2Px,
                          0.5f);
            // With a null second line, drawTwoLines draws extraText alone at a quarter of the
            // width, ending at the vertical middle.
            drawTwoLines(canvas,
                         extraText,
                         null,
                         subPaint,
                         centerX * 0.5f,
                         scaledSizes1Px,
                         0.5f,
                         0.5f);
        }
    }

    void setHighlighted(boolean isHighlighted) {
        this.highlighted = isHighlighted;
    }

    @Override
    public String toString() {
        // A null mainText appears as 'null'.
        return '\'' + mainText + "', " + super.toString();
    }

    /**
     * Assign the controller to be called on keyboard input.
     *
     * @param keyboardController The controller for keyboard input.
     */
    abstract void setKeyboardController(VirtualKeyboardFragment keyboardController);

    /**
     * Pixel size lists for one screen width. Each getter converts its list on first use and
     * returns that same list afterwards.
     */
    private interface ScaledSizes {

        List getSymbolSizes();

        List getMainSizes();

        List getSubSizes();

    }

}
