/*
 * Draws a room's plug schedule for today as an on/off bar chart over 24 hours, with one box per
 * time frame of today's day profile, or one box covering the whole day when not in profile mode.
 * The constructor derives a pixel scale from the container size: 96 quarter-hour columns after a
 * left margin and 52 vertical units above a bottom margin. It then builds all rectangles at once.
 * When the current frame's profile temperature differs from the room's set temperature, that frame
 * is split at the current quarter hour. onDraw only colours and paints the prepared rectangles and
 * overlays the hour grid.
 */
package de.calmenix.sph.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import de.calmenix.sph.io.soap.model.Room;
import de.calmenix.sph.io.soap.model.RoomProfile;
import de.calmenix.sph.io.soap.model.SwitchPoint;
import de.calmenix.sph.utilities.Utilities;

import java.util.ArrayList;
import java.util.Date;

public class ZwischensteckerDiagram extends View {

    /**
     * Pixel strips kept free of boxes: the bottom one holds the hour labels, the left one holds
     * the AUS/AN labels.
     */
    private static final int SPACE_BOTTOM = 15;
    private static final int SPACE_LEFT = 30;

    /**
     * Box count before any split; it is also the number of switch points read by
     * buildAutoDiagramBoxes.
     */
    private int numberOfBoxes;
    private int boxHeight;
    /**
     * Scale in whole pixels per quarter hour and per vertical unit. The fractions lost to integer
     * division leave unused space at the right and top.
     */
    private int quarterHourWidth;
    private int halfDegreeHeight;

    /**
     * Pixel y-values of the colour thresholds; onDraw compares each box top against them.
     */
    private int bounderyHightBlue;
    private int bounderyHightGreen;
    private int bounderyHightYellow;

    private Room room;
    /**
     * Only set as a side effect of buildAutoDiagramBoxes, so it is read only after that call.
     */
    boolean hasCustomAutoTemperature;
    private boolean inProfileMode;
    private PritadexApplication application;

    private RoomProfile currentDayProfile;
    private ArrayList<Rect> timeFrameRects;
    private final Paint paint = new Paint();

    public ZwischensteckerDiagram(PritadexApplication app, Context context, Room room, int containerWidth,
            int containerHeight, boolean inProfile) {
        super(context);
        application = app;
        this.room = room;
        currentDayProfile = Utilities.getDayProfile(application, this.room,
                new Date(System.currentTimeMillis()));
        inProfileMode = inProfile;
        hasCustomAutoTemperature = false;
        // Outside profile mode the single box runs from 0:00 to 24:00, because index 0 is both the
        // first and the last box. It uses the room's set temperature.
        if (inProfileMode) {
            numberOfBoxes = currentDayProfile.getSwitchPoints().size();
        } else {
            numberOfBoxes = 1;
        }
        boxHeight = containerHeight;
        // Example: width 510 and height 275 give (510-30)/96 = 5 px per quarter hour (20 px per
        // hour) and (275-15)/52 = 5 px per unit.
        quarterHourWidth = (containerWidth - SPACE_LEFT) / 96;
        halfDegreeHeight = (containerHeight - SPACE_BOTTOM) / 52;
        // Must run before the flag test below, because building the boxes is what sets
        // hasCustomAutoTemperature.
        timeFrameRects = buildAutoDiagramBoxes();
        initializeTemperatureHeightBoundaries();
        if(hasCustomAutoTemperature && inProfile){
        	buildCustomTimeFrameBox();
        }
    }

    private void initializeTemperatureHeightBoundaries() {
        // With the example scale (5 px, height 275), blue is 275-105-15 = 155, green 105 and
        // yellow 55. A smaller y means a taller box.
        bounderyHightBlue = boxHeight - halfDegreeHeight * 21 - SPACE_BOTTOM;
        bounderyHightGreen = boxHeight - halfDegreeHeight * 31 - SPACE_BOTTOM;
        bounderyHightYellow = boxHeight - halfDegreeHeight * 41 - SPACE_BOTTOM;
    }

    /**
     * Builds the boxes left to right; each box ends where the next one starts. All boxes share the
     * baseline as their bottom, and only the top varies with temperature.
     */
    private ArrayList<Rect> buildAutoDiagramBoxes() {
        int right = SPACE_LEFT;
        int bottom = boxHeight - SPACE_BOTTOM;
        int hourBegin, hourStop, minutesBegin, minutesStop;
        int frameWidth, frameHeight;
        ArrayList<Rect> rects = new ArrayList<Rect>();
        for (int i = 0; i < numberOfBoxes; i++) {
            // Switch point 0 is read even outside profile mode, so today's profile needs at least
            // one switch point.
            SwitchPoint swPoint = currentDayProfile.getSwitchPoints().get(i);
            if (i == 0) {
                hourBegin = 0;
                minutesBegin = 0;
            } else {
                // A frame begins at the previous switch point's stop time; the first frame begins
                // at midnight.
                hourBegin = currentDayProfile.getSwitchPoints().get(i - 1).getStopDate().getHours();
                minutesBegin = currentDayProfile.getSwitchPoints().get(i - 1).getStopDate().getMinutes();
            }
            // The last frame is stretched to 24:00 whatever its own stop time is.
            if (i == numberOfBoxes - 1) {
                hourStop = 24;
                minutesStop = 0;
            } else {
                hourStop = swPoint.getStopDate().getHours();
                minutesStop = swPoint.getStopDate().getMinutes();
            }
            
            // Compares by reference with the switch point active now. The flag is set only when
            // that frame's temperature differs from the room's current set temperature.
            if(swPoint == Utilities.getSwitchPoint(currentDayProfile, new Date(System.currentTimeMillis()))	&& swPoint.getTemperature() != room.getPointTemperature()){
            	hasCustomAutoTemperature = true;
            }
            
            // Example: 6:30 to 8:15 gives 5*4*2 = 40, plus (15-30)/15 = -1 quarter, which is -5;
            // the result is 35 px, or 7 quarter hours. The minute division truncates toward zero.
            frameWidth = quarterHourWidth * 4 * (hourStop - hourBegin) + (minutesStop - minutesBegin) / 15
                    * quarterHourWidth;
            // Only two heights exist: 10 units below 20 degrees and 50 units otherwise. With 5 px
            // units these give tops of 210 and 10.
            if (inProfileMode) {
                if (swPoint.getTemperature() < 20.0f) {
                    frameHeight = halfDegreeHeight * 10;
                } else {
                    frameHeight = halfDegreeHeight * 50;
                }
            } else {
                if (room.getPointTemperature() < 20.0f) {
                    frameHeight = halfDegreeHeight * 10;
                } else {
                    frameHeight = halfDegreeHeight * 50;
                }
            }
            int left;
            if (i == 0) {
                left = SPACE_LEFT;
            } else {
                // Reusing the previous right edge keeps neighbouring boxes gapless even when
                // widths were truncated.
                left = right;
            }
            int top = boxHeight - SPACE_BOTTOM - frameHeight;
            right = left + frameWidth;

            rects.add(i, new Rect(left, top, right, bottom));
        }
        return rects;
    }

    /**
     * Splits the current time frame at the current quarter hour: the part up to now keeps the
     * profile temperature, the rest shows the manually set room temperature.
     */
    private void buildCustomTimeFrameBox() {
        Date now = new Date(System.currentTimeMillis());
        SwitchPoint switchpointBefore;
        int hourBegin, hourStop, minutesBegin, minutesStop;
        // Called only after a box matched the current switch point, so indexOf finds it.
        int index = getManuelTemperatureIndex();
        int zwischenPositionX1 = timeFrameRects.get(index).left;
        int zwischenPositionY1 = timeFrameRects.get(index).top;
        int zwischenPositionX2 = timeFrameRects.get(index).right;
        int zwischenPositionY2 = timeFrameRects.get(index).bottom;
        
        int zwischenPositionTempX2 = zwischenPositionX2;
        
        if(index == 0){
        	hourBegin = 0;
            minutesBegin = 0;
        }else{
         	switchpointBefore = currentDayProfile.getSwitchPoints().get(index -1);
        	hourBegin = switchpointBefore.getStopDate().getHours();
            minutesBegin = switchpointBefore.getStopDate().getMinutes();
        }
        // The split point is the current hour plus its minutes rounded down to the quarter. For
        // example, 9:37 becomes 9:30.
        hourStop = now.getHours();
        minutesStop = getCurrentQuarterHourMinutes(now);
        
        // Example: a frame starting at 6:00 with now at 9:37 gives 5*4*3 + 30/15*5 = 70 px.
        zwischenPositionX2 = zwischenPositionX1 
                + quarterHourWidth * 4 * (hourStop - hourBegin) + (minutesStop - minutesBegin) / 15
                * quarterHourWidth;
        
        // The first part keeps the original left edge, top and bottom and ends at now.
        timeFrameRects.remove(index);
        timeFrameRects.add(index, new Rect(zwischenPositionX1, zwischenPositionY1, zwischenPositionX2, zwischenPositionY2) );
        
        // The second part runs from now to the original right edge; its height follows the room's
        // set temperature.
        zwischenPositionX1 = zwischenPositionX2;
        zwischenPositionX2 = zwischenPositionTempX2;
        
        int frameHeight;
        if (room.getPointTemperature() < 20.0f) {
            frameHeight = halfDegreeHeight * 10;
        } else {
            frameHeight = halfDegreeHeight * 50;
        }
        zwischenPositionY1 = boxHeight - SPACE_BOTTOM - frameHeight;
        
        // Inserted right after the first part, so the list keeps its time order and grows by one.
        timeFrameRects.add(index+1,(new Rect(zwischenPositionX1, zwischenPositionY1, zwischenPositionX2, zwischenPositionY2)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Colour depends only on each box's top edge. With the example scale, a low box (top 210)
        // falls in the first band and a high box (top 10) in the last.
        for (int i = 0; i < timeFrameRects.size(); i++) {
            if (timeFrameRects.get(i).top >= bounderyHightBlue) {
                paint.setColor(Color.argb(255, 101, 138, 211));
            } else if (timeFrameRects.get(i).top >= bounderyHightGreen) {
                paint.setColor(Color.argb(255, 155, 208, 255));
            } else if (timeFrameRects.get(i).top >= bounderyHightYellow) {
                paint.setColor(Color.argb(255, 255, 213, 67));
            } else {
                paint.setColor(Color.argb(255, 255, 173, 73));
            }
            canvas.drawRect(timeFrameRects.get(i), paint);
        }
        // Drawn after the boxes so the grid lines stay visible on top of them.
        drawGrid(canvas);
    }

    /**
     * Draws one vertical line per hour, with the 0:00 line opaque and the rest faint, plus hour
     * labels along the bottom edge. It also draws the baseline and the AUS/AN markers on the left.
     */
    private void drawGrid(Canvas canvas) {
        int gridX = SPACE_LEFT;
        for (int i = 0; i < 25; i++) {
            if (i == 0) {
                paint.setColor(Color.argb(255, 33, 68, 129));
            } else {
                paint.setColor(Color.argb(38, 33, 68, 129));
            }
            canvas.drawLine(gridX, boxHeight - SPACE_BOTTOM, gridX, boxHeight - halfDegreeHeight * 52
                    - SPACE_BOTTOM, paint);
            if (i < 24) {
                paint.setColor(Color.argb(255, 33, 68, 129));
                // Text size is set only for densities up to 160. Otherwise the shared Paint keeps
                // its last size, for example 11 from a previous onDraw.
                if (canvas.getDensity() <= 120) {
                    paint.setTextSize(7);
                } else if (canvas.getDensity() <= 160) {
                    paint.setTextSize(9);
                }
                paint.setTextAlign(Paint.Align.CENTER);
                // The label baseline is the view's bottom edge, inside the SPACE_BOTTOM strip.
                canvas.drawText(String.valueOf(i), gridX, boxHeight, paint);
            } else {
                paint.setColor(Color.argb(122, 33, 68, 129));
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText("Uhrzeit", gridX, boxHeight, paint);
            }
            // Four quarter-hour columns make one hour.
            gridX += quarterHourWidth * 4;
        }
        int gridY = boxHeight - SPACE_BOTTOM;
        // Steps two units at a time, so step i sits 2*i units above the baseline.
        for (int i = 0; i < 26; i++) {
            switch (i) {
            case 0:
                paint.setColor(Color.argb(255, 33, 68, 129));
                canvas.drawLine(SPACE_LEFT, gridY, quarterHourWidth * 96 + SPACE_LEFT,
                        gridY, paint);
                break;
            // Step 5 is 10 units high, which is exactly the top of a low box; AUS marks that
            // level.
            case 5:
                paint.setColor(Color.argb(255, 33, 68, 129));
                canvas.drawLine(0, gridY, SPACE_LEFT, gridY, paint);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(11);
                canvas.drawText("AUS", 0, gridY, paint);
                break;
            // Step 25 is 50 units high, which is the top of a high box; AN marks that level.
            case 25:
                paint.setColor(Color.argb(255, 33, 68, 129));
                canvas.drawLine(0, gridY, SPACE_LEFT, gridY, paint);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText("AN", 0, gridY, paint);
                break;
            }
            gridY -= halfDegreeHeight * 2;
        }
    }
    
    private int getManuelTemperatureIndex(){
    	// Uses indexOf, which matches by equals, to find the position of the switch point active
    	// now.
    	return currentDayProfile.getSwitchPoints().indexOf(Utilities.getSwitchPoint(currentDayProfile, new Date(System.currentTimeMillis())));
    }
    
    /** Rounds the minutes of the given time down to the start of its quarter hour. */
    private int getCurrentQuarterHourMinutes(Date now){
    	// 45 stays as the result for minutes 45 to 59. For example, 37 maps to 30.
    	int quarterHourMinutes = 45;
    	if(now.getMinutes() >= 0 && now.getMinutes() < 15){
    		quarterHourMinutes = 0;
    	}else if(now.getMinutes() >= 15  && now.getMinutes() < 30){
    		quarterHourMinutes = 15;
    	}else if(now.getMinutes() >= 30  && now.getMinutes() < 45){
    		quarterHourMinutes = 30;
    	}
    	return quarterHourMinutes;
    }

}
