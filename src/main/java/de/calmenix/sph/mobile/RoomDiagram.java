/*
 * Draws one room's heating schedule for today as a bar chart on a 24-hour by 5° to 30° grid. The
 * constructor turns the container size into pixel units and builds one rectangle per switch point
 * with buildAutoDiagramBoxes, or a single full-day bar outside profile mode. It then derives the
 * colour thresholds. When the active switch point's temperature differs from the room's point
 * temperature, buildCustomTimeFrameBox splits the current bar. onDraw only reads the prepared
 * rectangles, colouring each by its height, and paints the grid over them; all layout is fixed at
 * construction.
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

public class RoomDiagram extends View{

	/**
	 * Left margin in pixels for the temperature labels; bars and vertical grid lines start to its
	 * right.
	 */
	private static final int SPACE_LEFT = 30;
	/**
	 * Bottom margin in pixels for the hour labels; the 5° baseline sits this far above the view's
	 * bottom edge.
	 */
	private static final int SPACE_BOTTOM = 15;

	private PritadexApplication application;
	private Room room;
	private RoomProfile currentDayProfile;
	private int numberOfBoxes;

	private int boxHeight;
	private int quarterHourWidth;
	private int halfDegreeHeight;
	/**
	 * Set inside buildAutoDiagramBoxes when the switch point active now has a temperature other
	 * than the room's point temperature, so the boxes must be built before it is read.
	 */
	boolean hasCustomAutoTemperature;


	/**
	 * Pixel y values of the 15.5°, 20.5° and 25.5° levels; onDraw compares each bar's top against
	 * them.
	 */
	private int bounderyHightBlue;
	private int bounderyHightGreen;
	private int bounderyHightYellow;
	private boolean inProfileMode;

	private final Paint p = new Paint();

	private ArrayList<Rect> timeFrameRects;


	public RoomDiagram(PritadexApplication app, Context context, Room room, int containerWidth, int containerHeight, boolean inProfile) {
		super(context);
		this.application = app;
		this.room = room;
		currentDayProfile = Utilities.getDayProfile(application, room, new Date((System.currentTimeMillis())));
		inProfileMode = inProfile;
		hasCustomAutoTemperature = false;
		if(inProfileMode){
			numberOfBoxes = currentDayProfile.getSwitchPoints().size();
		}else{
			numberOfBoxes = 1;
		}
		boxHeight = containerHeight;
		// Pixels per quarter hour over the 96 quarters of a day, truncated; e.g. a width of 990
		// gives (990-30)/96 = 10, so 40 per hour.
		quarterHourWidth = (containerWidth - SPACE_LEFT)/(24*4);
		// Pixels per half degree: 50 steps from 5° to 30° plus two more of headroom; e.g. a height
		// of 535 gives (535-15)/52 = 10.
		halfDegreeHeight = (containerHeight - SPACE_BOTTOM)/(10*5 + 1 + 1);

		timeFrameRects = buildAutoDiagramBoxes();
		initializeTemperatureHeightBoundaries();
		// Outside profile mode the single bar already shows the room's point temperature, so no
		// split is made even if the flag was set.
		if(hasCustomAutoTemperature && inProfile){
			buildCustomTimeFrameBox();
		}
	}

	private void initializeTemperatureHeightBoundaries() {
		// Heights of 21, 31 and 41 half-degree steps above the 5° baseline; smaller y is higher on
		// screen.
		bounderyHightBlue = boxHeight - halfDegreeHeight*21 - SPACE_BOTTOM;
		bounderyHightGreen = boxHeight - halfDegreeHeight*31 - SPACE_BOTTOM;
		bounderyHightYellow = boxHeight - halfDegreeHeight*41- SPACE_BOTTOM;
	}

	/*
	 * Eine Box je Schaltpunkt: Breite aus Start- und Endzeit in Viertelstunden,
	 * Hoehe aus der Temperatur (5° - 30°) in halben Grad.
	 */
	private ArrayList<Rect> buildAutoDiagramBoxes() {
		ArrayList<Rect> rects = new ArrayList<Rect>();
		int startHour;
		int stopHour;
		int startMinute;
		int stopMinute;
		int left;
		int top;
		int width;
		int height;
		int right = SPACE_LEFT;
		int bottom = boxHeight - SPACE_BOTTOM;
		// Each box starts where the previous switch point stops; the first is pinned to 00:00 and
		// the last to 24:00 whatever their own dates say. At least one switch point must exist
		// even when numberOfBoxes is 1.
		for (int i = 0; i < numberOfBoxes; i++) {
			SwitchPoint swPoint = currentDayProfile.getSwitchPoints().get(i);
			//start time
			if(i == 0){
				startHour = 0;
				startMinute = 0;
			}else{
				startHour = currentDayProfile.getSwitchPoints().get(i-1).getStopDate().getHours();
				startMinute = currentDayProfile.getSwitchPoints().get(i-1).getStopDate().getMinutes();
			}
			//stop time
			if(i == numberOfBoxes -1){
				stopHour = 24;
				stopMinute = 0;
			}else{
				stopHour = swPoint.getStopDate().getHours();
				stopMinute = swPoint.getStopDate().getMinutes();
			}
			//check if manuelle temperatur aktiv
			if(swPoint == Utilities.getSwitchPoint(currentDayProfile, new Date((System.currentTimeMillis()))) && swPoint.getTemperature() != room.getPointTemperature()){
				hasCustomAutoTemperature = true;
			}

			// Whole hours plus quarter-hour steps; the minute part may be negative and integer
			// division truncates toward zero, e.g. 06:30 to 08:15 gives 2*40 + (-15/15)*10 = 70 px
			// with 10 px per quarter.
			width = (stopHour - startHour)*(quarterHourWidth*4) + (stopMinute-startMinute)/15*quarterHourWidth;

			// Temperature becomes half-degree steps above 5°, clamped to 0 below 5° and to 50
			// steps above 30°; e.g. 21.5° gives (21.5-5)*2 = 33 steps, and the int cast drops any
			// fraction.
			if(inProfileMode){
				if(swPoint.getTemperature() < 5){
					height = 0;
				}else if(swPoint.getTemperature() > 30){
					height = 10*halfDegreeHeight*5;
				}else{
					height = (int)((swPoint.getTemperature()-5)*2)*halfDegreeHeight;
				}
			}else{
				if(room.getPointTemperature() < 5){
					height = 0;
				}else if(room.getPointTemperature() > 30){
					height = 10*halfDegreeHeight*5;
				}else{
					height = (int)((room.getPointTemperature()-5)*2)*halfDegreeHeight;
				}
			}

			// Bars touch: each left edge is the previous right edge, so any error in one width
			// shifts every later bar.
			if(i == 0){
				left = SPACE_LEFT;
			}else{
				left = right;
			}

			top = boxHeight - SPACE_BOTTOM - height;
			right = left + width;

			rects.add(i, new Rect(left, top, right, bottom));
		}
		return rects;
	}

	/*
	 * Manuelle Temperatur: die aktuelle Box endet an der aktuellen Viertelstunde,
	 * danach folgt eine Box mit der manuellen Temperatur bis zum urspruenglichen Ende.
	 */
	private void buildCustomTimeFrameBox() {
		Date now = new Date((System.currentTimeMillis()));
		int startHour;
		int stopHour;
		int startMinute;
		int stopMinute;
		int left;
		int top;
		int height;
		int right;
		int bottom;

		// Position of the active switch point, which matches the bar index because
		// buildAutoDiagramBoxes adds one bar per switch point in order.
		int index = getManuelTemperatureIndex();

		left = timeFrameRects.get(index).left;
		top = timeFrameRects.get(index).top;
		int originalRight = timeFrameRects.get(index).right;
		right = originalRight;
		bottom = timeFrameRects.get(index).bottom;

		//modifiziere originale Box
		//start time
		if(index == 0){
			startHour = 0;
			startMinute = 0;
		}else{
			SwitchPoint switchpointBefore = currentDayProfile.getSwitchPoints().get(index-1);
			startHour = switchpointBefore.getStopDate().getHours();
			startMinute = switchpointBefore.getStopDate().getMinutes();
		}

		//stop time
		stopHour = now.getHours();
		// Rounded down to the quarter, e.g. at 09:40 a bar starting at 06:00 ends at 09:30: left +
		// 3*40 + (30/15)*10 = left + 140 with 10 px per quarter.
		stopMinute = getCurrentQuarterHourMinutes(now);
		right = left + (stopHour - startHour)*(quarterHourWidth*4) + (stopMinute-startMinute)/15*quarterHourWidth;

		//Modifizierte Box ersetzen
		timeFrameRects.remove(index);
		timeFrameRects.add(index, new Rect(left, top, right, bottom));

		//baue Child
		left = right;
		right = originalRight;
		// Same clamping as in buildAutoDiagramBoxes, using the room's point temperature for the
		// rest of the original time frame.
		if(room.getPointTemperature() < 5){
			height = 0;
		}else if(room.getPointTemperature() > 30){
			height = 10*halfDegreeHeight*5;
		}else{
			height = (int)((room.getPointTemperature()-5)*2)*halfDegreeHeight;
		}
		top = boxHeight - SPACE_BOTTOM - height;
		timeFrameRects.add(index+1, new Rect(left, top, right, bottom));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The colour depends only on bar height: tops at or below the 15.5° line are blue, then
		// green up to 20.5°, yellow up to 25.5°, orange above.
		for (int i = 0; i < timeFrameRects.size(); i++) {


			if(timeFrameRects.get(i).top >= bounderyHightBlue){
				p.setColor(Color.argb(255, 101, 138, 211)); // blau
			}else if(timeFrameRects.get(i).top >= bounderyHightGreen){
				p.setColor(Color.argb(255, 155, 208, 255)); // gruen
			}else if(timeFrameRects.get(i).top >= bounderyHightYellow){
				p.setColor(Color.argb(255, 255, 213, 67)); // gelb
			}else{
				p.setColor(Color.argb(255, 255, 173, 73)); // orange
			}
			canvas.drawRect(timeFrameRects.get(i), p);

		}
		// Drawn after the bars so the grid lies on top of them.
		drawGrid(canvas);
	}

	private void drawGrid(Canvas canvas){
		int startpointX = SPACE_LEFT;
		// The baseline for 5°.
		int startpointY = boxHeight - SPACE_BOTTOM;
			//Stunden unten + 25 vertikale Linien + Beschriftung "Uhrzeit"
		for (int i = 0; i < 25; i++) {
			if(i == 0){
			p.setColor(Color.argb(255, 33, 68, 129));
			}else{
				p.setColor(Color.argb(38, 33, 68, 129));
			}
			canvas.drawLine(startpointX, boxHeight-SPACE_BOTTOM, startpointX, boxHeight-halfDegreeHeight*52 - SPACE_BOTTOM, p);
			if(i < 24){
			p.setColor(Color.argb(255, 33, 68, 129));
				// Text size is only set for densities up to 160; above that the shared Paint keeps
				// the last size set, which after one full draw is 11 from the temperature labels.
				if(canvas.getDensity() <= 120){
					p.setTextSize(7);
				}else if(canvas.getDensity() <= 160){
					p.setTextSize(9);
				}
			p.setTextAlign(Paint.Align.CENTER);
			// Hour labels are centred under their line with the text baseline at the view's bottom
			// edge.
			canvas.drawText(String.valueOf(i), startpointX, boxHeight, p);
			}else{
				p.setColor(Color.argb(122, 33, 68, 129));
				p.setTextAlign(Paint.Align.LEFT);
				canvas.drawText("Uhrzeit", startpointX, boxHeight, p);
			}
			startpointX = startpointX + quarterHourWidth*4;
		}

		//Temperatur links: 26 horizontale Markierungen im Abstand von 2 halfDegreeHeight, Beschriftung 10° - 30°
		for(int i = 0; i < 26; i++){
			switch(i){
			case 0: // Grundlinie
				p.setColor(Color.argb(255, 33, 68, 129));
				canvas.drawLine(SPACE_LEFT, startpointY, SPACE_LEFT + quarterHourWidth*4*24, startpointY, p);
				break;
			case 5: // 10° Linie
				p.setColor(Color.argb(255, 33, 68, 129));
				canvas.drawLine(0, startpointY, SPACE_LEFT, startpointY, p);
				p.setTextAlign(Paint.Align.LEFT);
				p.setTextSize(11);
				// Size 11 set here also applies to the 20° and 30° labels and the Temp. caption
				// that follow.
				canvas.drawText("10°", 0, startpointY, p);
				p.setColor(Color.argb(51, 33, 68, 129));
				canvas.drawLine(SPACE_LEFT, startpointY, SPACE_LEFT + quarterHourWidth*4*24, startpointY, p);
				break;
			case 15: // 20° Linie
				p.setColor(Color.argb(255, 33, 68, 129));
				canvas.drawLine(0, startpointY, SPACE_LEFT, startpointY, p);
				p.setTextAlign(Paint.Align.LEFT);
				canvas.drawText("20°", 0, startpointY, p);
				p.setColor(Color.argb(51, 33, 68, 129));
				canvas.drawLine(SPACE_LEFT, startpointY, SPACE_LEFT + quarterHourWidth*4*24, startpointY, p);
				break;
			case 25: // 30° Linie
				p.setColor(Color.argb(255, 33, 68, 129));
				canvas.drawLine(0, startpointY, SPACE_LEFT, startpointY, p);
				p.setTextAlign(Paint.Align.LEFT);
				canvas.drawText("30°", 0, startpointY, p);
				p.setColor(Color.argb(51, 33, 68, 129));
				canvas.drawLine(SPACE_LEFT, startpointY, SPACE_LEFT + quarterHourWidth*4*24, startpointY, p);
				break;
			default: // kurzer Strich
				p.setColor(Color.argb(102, 33, 68, 129));
				canvas.drawLine(25, startpointY, SPACE_LEFT, startpointY, p);
			}
			startpointY = startpointY - halfDegreeHeight*2;
		}
		p.setColor(Color.argb(122, 33, 68, 129));
		canvas.drawText("Temp.", SPACE_LEFT, boxHeight - halfDegreeHeight*52 - SPACE_BOTTOM, p);
	}

	private int getManuelTemperatureIndex() {
		// indexOf gives -1 if the switch point active now is not in today's list.
		return currentDayProfile.getSwitchPoints().indexOf(Utilities.getSwitchPoint(currentDayProfile, new Date((System.currentTimeMillis()))));
	}

	/**
	 * Rounds the minute down to the start of its quarter hour, e.g. 40 becomes 30 and 14 becomes
	 * 0.
	 */
	private int getCurrentQuarterHourMinutes(Date now) {
		int stopMinute;
		if(now.getMinutes() >= 0 && now.getMinutes() < 15){
			stopMinute = 0;
		}else if(now.getMinutes() >= 15 && now.getMinutes() < 30){
			stopMinute = 15;
		}else if(now.getMinutes() >= 30 && now.getMinutes() < 45){
			stopMinute = 30;
		}else{
			stopMinute = 45;
		}
		return stopMinute;
	}
}
