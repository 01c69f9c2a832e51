package com.dranevex.message.boardat.setting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A board region described by polygon points, with the action and optional music it triggers.
 * Unknown JSON fields are ignored when deserializing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BoardButton {
	public static final String ACTION_CLICK_LOGO = "dranevex.action.boardat.CLICK_LOGO";
	public static final String ACTION_SET_PEN_COLOR = "dranevex.action.boardat.SET_PEN_COLOR";
	public static final String ACTION_SET_WORKING_MODE = "dranevex.action.boardat.SET_WORKING_MODE";
	public static final String ACTION_SAVE = "dranevex.action.boardat.SAVE";
	public static final String ACTION_CLEAR = "dranevex.action.boardat.CLEAR";

	public String actionName = "";
	public int actionValue = -1;
	public BoardMusic music = null;
	
	/**
	 * The list order defines the edges: each point joins the next, and the last joins the first.
	 */
	private ArrayList<Point> pointList = new ArrayList<Point>();
	
	private static final double TOLERANCE_MM = 1; // allow the point from the edge, 1mm.
	private List<Double> xCrossList = new ArrayList<Double>();
	private List<Double> yCrossList = new ArrayList<Double>();
	
	public BoardButton(){}
	public BoardButton(String name, int value){
		this.actionName = name;
		this.actionValue = value;
	}
	public BoardButton(String name, int value, BoardMusic music){
		this.actionName = name;
		this.actionValue = value;
		this.music = music;
	}
	
	public String getActionName() {
		return actionName;
	}
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
	
	public int getActionValue() {
		return actionValue;
	}
	public void setActionValue(int actionValue) {
		this.actionValue = actionValue;
	}
	
	public BoardMusic getMusic() {
		return music;
	}
	public void setMusic(BoardMusic music) {
		this.music = music;
	}
	
	public ArrayList<Point> getPointList() {
		return pointList;
	}
	public void setPointList(ArrayList<Point> pointList) {
		this.pointList = pointList;
	}

	/**
	 * A negative coordinate counts back from the far edge, and the result is clamped to the board.
	 * On a board 300 wide, x = -20 becomes 280, while x = -400 becomes -100 and is clamped to 0.
	 */
	public void addPoint(float x, float y, float boardX, float boardY){
		if(x < 0) x += boardX;
		if(y < 0) y += boardY;
		if(x < 0) x = 0;
		if(y < 0) y = 0;
		if(x > boardX) x = boardX;
		if(y > boardY) y = boardY;
		this.pointList.add(new Point(x, y));
	}
	
	/**
	 * Needs at least 3 points. Casts a vertical line through x and a horizontal line through y,
	 * keeps the first two edge crossings of each (an edge lying along the line replaces those before
	 * it), and reports a hit only when the click lies strictly between both pairs.
	 */
	public boolean clickInBlock(float x, float y){
		if(this.pointList.size() >= 3){
			xCrossList.clear();
			yCrossList.clear();
			for(int i = 1; i <= this.pointList.size(); i ++){
				Point point1 = this.pointList.get(i - 1);
				// The modulo wraps the last edge back to the first point.
				Point point2 = this.pointList.get(i % this.pointList.size());

				// determine where the line:[x=x0] crosses the edges of the block.
				if(xCrossList.size() < 2){
					// Edges within 1 mm of vertical skip the division below, so its divisor is
					// always at least 1 mm.
					if(Math.abs(point1.getX() - point2.getX()) < TOLERANCE_MM){
						// the edge is vertical: the line:[x=x0] may lie on it.
						if(Math.abs(x - (point1.getX() + point2.getX()) / 2) < TOLERANCE_MM){
							// Both endpoints replace any earlier crossing, which fills the pair at once.
							xCrossList.clear();
							xCrossList.add(point1.getY());
							xCrossList.add(point2.getY());
						}
					}
					else if((point1.getX() < point2.getX() && (x < point1.getX() || x >= point2.getX())) ||
					        (point1.getX() > point2.getX() && (x >= point1.getX() || x < point2.getX()))){
						// the line:[x=x0] is outside the x range of this edge, so it does not cross it.
						// The larger end is left out, so a vertex the line passes through counts once.
					}
					else {
						// calc the cross_y of block and line:[x=x0].
						double cross_y = (x - point2.getX()) * (point1.getY() - point2.getY()) / (point1.getX() - point2.getX()) + point2.getY();
						// Edge (0,0)-(10,20) with x = 5: (5-10)*(0-20)/(0-10)+20 = 10.
						xCrossList.add(cross_y);
					}
				}
				
				// determine where the line:[y=y0] crosses the edges of the block.
				if(yCrossList.size() < 2){
					if(Math.abs(point1.getY() - point2.getY()) < TOLERANCE_MM){
						// the edge is horizontal: the line:[y=y0] may lie on it.
						if(Math.abs(y - (point1.getY() + point2.getY()) / 2) < TOLERANCE_MM){
							yCrossList.clear();
							yCrossList.add(point1.getX());
							yCrossList.add(point2.getX());
						}
					}
					else if((point1.getY() < point2.getY() && (y < point1.getY() || y >= point2.getY())) ||
					        (point1.getY() > point2.getY() && (y >= point1.getY() || y < point2.getY()))){
						// the line:[y=y0] is outside the y range of this edge, so it does not cross it.
					}
					else {
						// calc the cross_x of block and line:[y=y0].
						double cross_x = (y - point2.getY()) * (point1.getX() - point2.getX()) / (point1.getY() - point2.getY()) + point2.getX();
						yCrossList.add(cross_x);
					}
				}
			}
			
			// Fewer than two crossings on either line means the click is outside, so the result is
			// false.
			if(xCrossList.size() == 2  && yCrossList.size() == 2){
				boolean xInBlock = false;
				boolean yInBlock = false;
				double cross1 = xCrossList.get(0);
				double cross2 = xCrossList.get(1);
				// The comparisons are strict, so a click exactly on a crossing counts as outside.
				if((cross1 < cross2 && cross1 < y && y < cross2) || (cross2 < cross1 && cross2 < y && y < cross1)){
					xInBlock = true;
				}
				cross1 = yCrossList.get(0);
				cross2 = yCrossList.get(1);
				if((cross1 < cross2 && cross1 < x && x < cross2) || (cross2 < cross1 && cross2 < x && x < cross1)){
					yInBlock = true;
				}
				
				return xInBlock && yInBlock;
			}
		}

	    return false;
	}
	
	/**
	 * Static nested class, so the JSON mapper can build each Point of a list; the float values are
	 * widened to double.
	 */
	public static class Point{
		public double x;
		public double y;
		
		public Point(){}
		public Point(float x, float y){
			this.x = x;
			this.y = y;
		}
		
		public double getX() {
			return x;
		}
		public void setX(float x) {
			this.x = x;
		}
		
		public double getY() {
			return y;
		}
		public void setY(float y) {
			this.y = y;
		}
	}
}
