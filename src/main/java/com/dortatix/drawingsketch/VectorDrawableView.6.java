package com.dortatix.drawingsketch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class VectorDrawableView extends View {
	protected int width;
	protected int height;
	
	/**
	 * 6 is the only value the render code checks.
	 */
	private int debugRenderer = 0; // 6 => draw debug data (normals, angles) for every stroke point
	
	private Paint paint_path, paint_debug_line, paint_debug_line2, paint_debug_line3, paint_debug_line4, paint_debug_text;
	
	protected float bm_x;
	protected float bm_y;
	protected float zoom = 1;
	
	private List<Layer> vectorData;
	
	
	// Background Grid/Rect
	private static void drawBackgroundGrid(Canvas canvas, float bm_x, float bm_y, float zoom, Rect redrawRect, int backgroundgrid, int width, int height, Context context, Paint paint) {
		// Type 0 draws nothing, and neither does any zoom below 0.25, where the spacing would be
		// under 1.25 mm.
		if (backgroundgrid != 0 && zoom >= 0.25) {
			final float start_x = absolute_to_screen(0, bm_x, zoom, width);
			float start_y = absolute_to_screen(0, bm_y, zoom, height);
			float plot_distance = (float)Utils.convertMmToPixel(context, 5) * zoom;
			// Types 3, 5 and 7 use 10 mm spacing instead of 5 mm.
			if (backgroundgrid == 3 || backgroundgrid == 5 || backgroundgrid == 7) plot_distance *= 2;
			// Indices are counted in plot_distance units plus the origin's fractional phase, so
			// every line lands on origin + k·plot_distance. With plot_distance 20, an origin at 50
			// and left 0, the phase is 0.5 and the first line is at 10.
			float plot_x = (float)Math.floor((float)redrawRect.left / plot_distance) + (start_x / plot_distance % 1);
			float plot_y = (float)Math.floor((float)redrawRect.top / plot_distance) + (start_y / plot_distance % 1);
			while (plot_x * plot_distance < redrawRect.left) plot_x++;
			while (plot_y * plot_distance < redrawRect.top) plot_y++;
			
				
			if (backgroundgrid == 2 || backgroundgrid == 3) { // Grid
				paint.setStyle(Paint.Style.STROKE);
				final float start = (float)Utils.convertMmToPixel(context, 0.2);
				paint.setStrokeWidth(start * zoom);
				while (plot_x * plot_distance < redrawRect.right) {
					canvas.drawLine(plot_x * plot_distance, redrawRect.top, plot_x * plot_distance, redrawRect.bottom, paint);
					plot_x++;
				}
				while (plot_y * plot_distance < redrawRect.bottom) {
					canvas.drawLine(redrawRect.left, plot_y * plot_distance, redrawRect.right, plot_y * plot_distance, paint);
					plot_y++;
				}
            } else if (backgroundgrid == 4 || backgroundgrid == 5) { // Plots
            	paint.setStyle(Paint.Style.FILL);
            	paint.setStrokeWidth(0);
            	final float start = (float)Utils.convertMmToPixel(context, 0.25);
				// This is the dot radius, so dots are 0.5 mm across at zoom 1.
				float plotwidth = start * zoom;
            	while (plot_x * plot_distance < redrawRect.right) {
					// Each column restarts at the first visible row.
					float column_y = plot_y;
					while (column_y * plot_distance < redrawRect.bottom) {
						canvas.drawCircle(plot_x * plot_distance, column_y * plot_distance, plotwidth, paint);
						column_y++;
					}
					plot_x++;
				}
            } else if (backgroundgrid == 6) { // Hexaplot
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(0);
				final float start = (float)Utils.convertMmToPixel(context, 0.25);
				float plotwidth = start * zoom;
				// Columns are sqrt(3)·plot_distance apart. With the second set shifted half a
				// column and half a row, every dot has six neighbours exactly plot_distance away
				// (0.866² + 0.5² = 1).
				float hexaplot_x_distance = (float)(2 * Math.sqrt(3d/4d) * plot_distance);
				float plot2_x = (float)Math.floor((float)redrawRect.left / hexaplot_x_distance) + (start_x / hexaplot_x_distance % 1);
				while (plot2_x * hexaplot_x_distance < redrawRect.left) plot2_x++;
				float column_x = plot2_x;
				while (column_x * hexaplot_x_distance < redrawRect.right) {
					float start_y2 = plot_y;
					while (start_y2 * plot_distance < redrawRect.bottom) {
						canvas.drawCircle(column_x * hexaplot_x_distance, start_y2 * plot_distance, plotwidth, paint);
						start_y2++;
					}
					column_x++;
				}
				// Second set of columns, shifted by half a step in both directions
				float start_y2 = plot_y - 0.5f;
				// plot_y - 0.5 can lie on or above the top edge, and in that case the next
				// half-row is used.
				if (!(start_y2*plot_distance > redrawRect.top)) start_y2 += 1;
				float start_x2 = plot2_x - 0.5f;
				if (!(start_x2*hexaplot_x_distance > redrawRect.left)) start_x2 += 1;
				while (start_x2 * hexaplot_x_distance < redrawRect.right) {
					start_y2 = plot_y - 0.5f;
					if (!(start_y2*plot_distance > redrawRect.top)) start_y2 += 1;
					while (start_y2 * plot_distance < redrawRect.bottom) {
						canvas.drawCircle(start_x2 * hexaplot_x_distance, start_y2 * plot_distance, plotwidth, paint);
						start_y2++;
					}
					start_x2++;
				}
            } else if (backgroundgrid == 7) { // Lines
            	paint.setStyle(Paint.Style.STROKE);
				final float start = (float)Utils.convertMmToPixel(context, 0.2);
            	paint.setStrokeWidth(start * zoom);
            	while (plot_y * plot_distance < redrawRect.bottom) {
					canvas.drawLine(redrawRect.left, plot_y * plot_distance, redrawRect.right, plot_y * plot_distance, paint);
					plot_y++;
				}
            } else if (backgroundgrid == 8) { // Rects
            	// Rects use 20 mm at zoom 1, four times the base 5 mm spacing.
            	plot_distance *= 4;
            	paint.setStyle(Paint.Style.STROKE);
				final float start = (float)Utils.convertMmToPixel(context, 0.2);
            	paint.setStrokeWidth(start * zoom);
            	// From here start_y is a row index instead of the origin's screen y. The
            	// right-hand side must still read the old value.
            	start_y = (float)Math.floor((float)redrawRect.top / plot_distance) + (start_y / plot_distance % 1);
            	while (start_y * plot_distance < redrawRect.top) start_y++;
            	float start_x2 = start_y;
            	while (start_x2 * plot_distance < redrawRect.bottom) {
            		canvas.drawLine(redrawRect.left, start_x2 * plot_distance, redrawRect.right, start_x2 * plot_distance, paint);
					start_x2 += 1;
				}
            	// Second line of each rect, a quarter step below the first
            	if (start_y * plot_distance - 3 * plot_distance / 4 > redrawRect.top)
            		start_x2 = start_y - 1;
            	else
            		start_x2 = start_y + 1;
            	while (start_x2 * plot_distance < redrawRect.bottom) {
            		canvas.drawLine(redrawRect.left, start_x2 * plot_distance + plot_distance / 4, redrawRect.right, start_x2 * plot_distance + plot_distance / 4, paint);
					start_x2 += 1;
				}
            }
		}
	}
	
	
	// Vector Data
	// Draws each stroke segment by segment, only where the segments cross redrawRect
	private void renderSinglePath(Canvas canvas, boolean nightmode, Rect redrawRect) {
		if (canvas == null) return;
		List<PointF> pathPoints_left = new ArrayList<PointF>();
		List<PointF> pathPoints_right = new ArrayList<PointF>();
		
		for(Layer layer : vectorData) {
			if (!layer.visible) continue;
			for(Stroke stroke : layer.strokes) {
				// Empty and single-point strokes are skipped. The closing step below reads the
				// last two points, so it needs at least two.
				if (stroke.points.size() <= 1) continue;
				
				StrokePoint point = stroke.points.get(0);
				float x = absolute_to_screen(point.x, bm_x, zoom, width);
		        float y = absolute_to_screen(point.y, bm_y, zoom, height);
		        float pt_width = pressureToWidth(point.p, stroke.w, zoom);
				boolean path_running = false;
				
		        for(int i = 1; i < stroke.points.size(); i++) {
		        	StrokePoint previous_point = point;
		            point = stroke.points.get(i);
		            float x2 = absolute_to_screen(point.x, bm_x, zoom, width);
		            float y2 = absolute_to_screen(point.y, bm_y, zoom, height);
		            float pt_width2 = pressureToWidth(point.p, stroke.w, zoom);

					if (segmentCrossesRect(redrawRect, x, y, x2, y2)) {
						if (!path_running) {
							path_running = true;
							pathStartPoint(canvas, pathPoints_left, pathPoints_right, x, y, pt_width, x2, y2, pt_width2);
						}
						pathIntermediatePoint(canvas, pathPoints_left, pathPoints_right, x, y, pt_width, x2, y2, pt_width2);
					} else if (path_running) {
						path_running = false;
						// When a segment leaves the rect, the run ends on the previous segment,
						// from previous_point to (x, y). At this point x, y still hold the start
						// of the current segment.
						pathEndPoint(canvas, pathPoints_left, pathPoints_right, absolute_to_screen(previous_point.x, bm_x, zoom, width), absolute_to_screen(previous_point.y, bm_y, zoom, height), pressureToWidth(previous_point.p, stroke.w, zoom), x, y, pt_width, stroke.c, nightmode);
					}

					// This update has to follow the end call, which reads x, y as the end of the
					// last crossing segment.
					x = x2;
					y = y2;
					pt_width = pt_width2;
		        }

		        if (path_running) {
		        	// Close the path that is still running at the end of the stroke
					StrokePoint previous_point = stroke.points.get(stroke.points.size()-2);
		        	float previous_x = absolute_to_screen(previous_point.x, bm_x, zoom, width);
		            float previous_y = absolute_to_screen(previous_point.y, bm_y, zoom, height);
		            float previous_width = pressureToWidth(previous_point.p, stroke.w, zoom);
		            previous_point = stroke.points.get(stroke.points.size()-1);
					pathEndPoint(canvas, pathPoints_left, pathPoints_right, previous_x, previous_y, previous_width, absolute_to_screen(previous_point.x, bm_x, zoom, width), absolute_to_screen(previous_point.y, bm_y, zoom, height), pressureToWidth(previous_point.p, stroke.w, zoom), stroke.c, nightmode);
		        }
			}
		}
	}
	
	// Builds and caches each stroke's outline path in absolute coordinates, then draws it transformed to the screen
	private void renderSinglePath2(Canvas canvas, boolean nightmode) {
		if (canvas == null) return;
		
		Matrix transformationMatrix = new Matrix();
		transformationMatrix.postScale(zoom, zoom, 0, 0);
		// Screen position = absolute·zoom + bm + half the view size, where width/2 is integer
		// division. With zoom 2, bm_x 10 and width 1080, x = 100 maps to 750.
		transformationMatrix.postTranslate(bm_x + width / 2, bm_y + height / 2);

		// For each Layer and Stroke
		List<PointF> pathPoints_left = new ArrayList<PointF>();
		List<PointF> pathPoints_right = new ArrayList<PointF>();

		for(Layer layer : vectorData) {
			if (!layer.visible) continue;
			for (int i=0;i<layer.strokes.size();i++) {
				Stroke stroke = layer.strokes.get(i);
				if (stroke.points.size() <= 1) continue;

				// The outline is built once per stroke and cached in absolute coordinates until
				// tmpCalculate is cleared.
				if (!stroke.tmpCalculate) { // Only if there could be a Change
					calcNsAndPs(stroke);
					
					pathPoints_left.clear(); // Calc Points to use
					pathPoints_right.clear();
					
					float normalWidth = stroke.w;
					
					// Left top of the first point
					StrokePoint point = stroke.points.get(0);
					float newLineWidth = point.p * normalWidth;
					float normalAngle = point.na;
					
					// The first left point lies one width back along the first segment's direction
					// and forms a cap. For point (0,0), next point (10,0) and width 2 it is
					// (-2,0).
					float npointX = point.x - (float)(newLineWidth * Math.cos(normalAngle));
					float npointY = point.y - (float)(newLineWidth * Math.sin(normalAngle));
					pathPoints_left.add(new PointF(npointX, npointY));

					// Points
					for (int i_points = 1; i_points < stroke.points.size(); i_points++) {
						StrokePoint point2 = stroke.points.get(i_points);
						
						// Add Points
						float pointX = point.n1.x; // N
						float pointY = point.n1.y; // N
						pathPoints_left.add(new PointF(pointX, pointY));
						pointX = point.n2.x; // N
						pointY = point.n2.y; // N
						pathPoints_right.add(new PointF(pointX, pointY));
						pointX = point2.p1.x; // t
						pointY = point2.p1.y; // t
						pathPoints_left.add(new PointF(pointX, pointY)); // t
						pointX = point2.p2.x; // t
						pointY = point2.p2.y; // t
						pathPoints_right.add(new PointF(pointX, pointY)); // t

						// Additional outline point on sharp turns
						if (Math.abs(point2.pa - point2.na) >= Math.PI / 2) {
							newLineWidth = point2.p * normalWidth; // set, base on the current Point
							if (point2.pa < point2.na - Math.PI) { // Turn left
								float angle = (float) ((float) ((point2.pa + point2.na + Math.PI) / 2) + Math.PI);
								npointX = point2.x + (float)(Math.cos(angle) * newLineWidth);
								npointY = point2.y + (float)(newLineWidth * Math.sin(angle));
								pathPoints_left.add(new PointF(npointX, npointY));
							} else { // Turn right
								float angle = (float) ((point2.pa + point2.na + Math.PI) / 2);
								npointX = point2.x - (float)(newLineWidth * Math.cos(angle));
								npointY = point2.y - (float)(newLineWidth * Math.sin(angle));
								pathPoints_right.add(new PointF(npointX, npointY));
							}
						}

						point = point2;
					}

					stroke.tmpPath = new Path(); // Create Path
					PointF pathPointL = pathPoints_left.get(0);
					stroke.tmpPath.moveTo(pathPointL.x, pathPointL.y);
					for (int i_points = 1; i_points < pathPoints_left.size(); i_points++) { // Left Side
						pathPointL = pathPoints_left.get(i_points);
						stroke.tmpPath.lineTo(pathPointL.x, pathPointL.y);
					}
					// The right side is appended in reverse, so the polygon runs out along the
					// left, back along the right, then closes.
					for (int i_points = pathPoints_right.size()-1; i_points >= 0; i_points--) { // Right Side
						pathPointL = pathPoints_right.get(i_points);
						stroke.tmpPath.lineTo(pathPointL.x, pathPointL.y);
					}
					stroke.tmpPath.close();
					
					stroke.tmpCalculate = true;
				}
				
				if (stroke.tmpPath != null) {
					paint_path.setColor(Utils.getColor(stroke.c, nightmode));
					// A copy is transformed so the cached path stays in absolute coordinates.
					Path pathDraw = new Path(stroke.tmpPath);
					pathDraw.transform(transformationMatrix);
					canvas.drawPath(pathDraw, paint_path);
				}
			}

			
			// Render Point by Point
			if (debugRenderer == 6) {
				// This runs after the layer's outline loop, so every stroke with two or more
				// points already has its n and p values. The segment loop below reads them without
				// null checks.
				for (int i=0;i<layer.strokes.size();i++) {
					Stroke stroke = layer.strokes.get(i);
					if (stroke.points.size() <= 1) continue;
					
					float pt_width = zoom * 0.5f;

					for(int i_points = 0; i_points < stroke.points.size(); i_points++) {
						StrokePoint point = stroke.points.get(i_points);
						float x = absolute_to_screen(point.x, bm_x, zoom, width);
						float y = absolute_to_screen(point.y, bm_y, zoom, height);
						canvas.drawCircle(x, y, pressureToWidth(point.p, stroke.w, zoom), paint_debug_line3);

						if (point.n1 != null && point.n2 != null) {
							canvas.drawCircle(absolute_to_screen(point.n1.x, bm_x, zoom, width), absolute_to_screen(point.n1.y, bm_y, zoom, height), pt_width, paint_debug_line2);
							canvas.drawLine(absolute_to_screen(point.n1.x, bm_x, zoom, width), absolute_to_screen(point.n1.y, bm_y, zoom, height), absolute_to_screen(point.n2.x, bm_x, zoom, width), absolute_to_screen(point.n2.y, bm_y, zoom, height), paint_debug_line4);
						}

						if (point.p1 != null && point.p2 != null) {
							canvas.drawCircle(absolute_to_screen(point.p1.x, bm_x, zoom, width), absolute_to_screen(point.p1.y, bm_y, zoom, height), pt_width, paint_debug_line2);
							canvas.drawLine(absolute_to_screen(point.p1.x, bm_x, zoom, width), absolute_to_screen(point.p1.y, bm_y, zoom, height), absolute_to_screen(point.p2.x, bm_x, zoom, width), absolute_to_screen(point.p2.y, bm_y, zoom, height), paint_debug_line4); // InternLine
						}
						
						if (point.n1 != null && point.n2 != null && point.p1 != null && point.p2 != null) {
							canvas.drawLine(absolute_to_screen(point.p1.x, bm_x, zoom, width), absolute_to_screen(point.p1.y, bm_y, zoom, height), absolute_to_screen(point.n1.x, bm_x, zoom, width), absolute_to_screen(point.n1.y, bm_y, zoom, height), paint_debug_line2);
							canvas.drawLine(absolute_to_screen(point.p2.x, bm_x, zoom, width), absolute_to_screen(point.p2.y, bm_y, zoom, height), absolute_to_screen(point.n2.x, bm_x, zoom, width), absolute_to_screen(point.n2.y, bm_y, zoom, height), paint_debug_line4);
						}

						canvas.drawText(String.format("%s _ %s _ %s / %s", Utils.printFloat(Math.toDegrees(point.pa), 0), Utils.printFloat(Math.toDegrees(point.na), 0), Utils.printFloat(Math.toDegrees(point.pa - point.na), 0), Math.abs(point.pa - point.na) >= Math.PI / 2 ? (point.pa < point.na - Math.PI ? "turn left" : "turn right") : "-"), x, y, paint_debug_text);

						if (Math.abs(point.pa - point.na) >= Math.PI / 2) { // Sharp turn: show the additional outline point
							float newLineWidth = point.p * stroke.w; // set, base on the current Point
							float angle = point.pa + point.na;
							angle = (float) ((angle + Math.PI) / 2);
							if (point.pa < point.na - Math.PI) angle = (float) (angle + Math.PI);
							float pointX = (float)(Math.cos(angle) * newLineWidth);
							float pointY = (float)(Math.sin(angle) * newLineWidth);
							canvas.drawCircle(absolute_to_screen(point.x + pointX, bm_x, zoom, width), absolute_to_screen(point.y + pointY, bm_y, zoom, height), pt_width, paint_debug_line2);
							
							canvas.drawText(String.format("%s / %s / %s / %s", Utils.printFloat(Math.toDegrees(angle), 0), Utils.printFloat(Math.toDegrees(newLineWidth), 0), Utils.printFloat(Math.toDegrees(pointX), 0), Utils.printFloat(Math.toDegrees(pointY), 0)), x, y + 50, paint_debug_text);
						}
					}
					
					StrokePoint point = stroke.points.get(0);
					float x = absolute_to_screen(point.x, bm_x, zoom, width);
					float y = absolute_to_screen(point.y, bm_y, zoom, height);
					float pos_x2;
					float pos_y2;
					for(int i_points = 1; i_points < stroke.points.size(); i_points++) {
						StrokePoint point2 = stroke.points.get(i_points);
						pos_x2 = absolute_to_screen(point2.x, bm_x, zoom, width);
						pos_y2 = absolute_to_screen(point2.y, bm_y, zoom, height);
						canvas.drawLine(x, y, pos_x2, pos_y2, paint_debug_line3); // Inside Line
						// Outside Line 1
						canvas.drawLine(absolute_to_screen(point.n1.x, bm_x, zoom, width), absolute_to_screen(point.n1.y, bm_y, zoom, height), absolute_to_screen(point2.p1.x, bm_x, zoom, width), absolute_to_screen(point2.p1.y, bm_y, zoom, height), paint_debug_line);
						// Outside Line 2
						canvas.drawLine(absolute_to_screen(point.n2.x, bm_x, zoom, width), absolute_to_screen(point.n2.y, bm_y, zoom, height), absolute_to_screen(point2.p2.x, bm_x, zoom, width), absolute_to_screen(point2.p2.y, bm_y, zoom, height), paint_debug_line);
						
						point = point2;
						x = pos_x2;
						y = pos_y2;
					}
				}
			}
		}
	}

	// Lets each stroke build its own outline path, then draws it transformed to the screen
	private void renderSinglePath3(Canvas canvas, boolean nightmode) {
		if (canvas == null) return;

		Matrix transformationMatrix = new Matrix();
		transformationMatrix.postScale(zoom, zoom, 0, 0);
		transformationMatrix.postTranslate(bm_x + width / 2, bm_y + height / 2);

		for(Layer layer : vectorData) {
			if (!layer.visible) continue;
			for (int i=0;i<layer.strokes.size();i++) {
				Stroke stroke = layer.strokes.get(i);
				if (stroke.points.size() <= 1) continue;

				// As in renderSinglePath2, the path is rebuilt only while tmpCalculate is false.
				if (!stroke.tmpCalculate) { // Only if there could be a Change
					stroke.tmpPath = new Path();
					stroke.calcPoints(stroke.tmpPath);
					stroke.tmpCalculate = true;
				}

				if (stroke.tmpPath != null) {
					paint_path.setColor(Utils.getColor(stroke.c, nightmode));
					Path pathDraw = new Path(stroke.tmpPath);
					pathDraw.transform(transformationMatrix);
					canvas.drawPath(pathDraw, paint_path);
				}
			}
		}
	}

	// Calculates the path/normal angles and the outline points at both ends of each segment
	private static void calcNsAndPs(Stroke stroke) {
		StrokePoint pre_point = stroke.points.get(0);
		float pre_x = pre_point.x;
		float pre_y = pre_point.y;
		float pre_width = pre_point.p * stroke.w;
		for(int i = 1; i < stroke.points.size(); i++) {
			StrokePoint point = stroke.points.get(i);
			float x = point.x;
			float y = point.y;
			float new_width = point.p * stroke.w;

			// atan2 returns values in (-π, π]. Adding 2π and taking the remainder moves the angle
			// into [0, 2π), so -π/2 becomes 3π/2. Two coincident points give atan2(0, 0) = 0.
			float pathAngle = (float) ((float) (Math.atan2(y - pre_y, x - pre_x) + 2*Math.PI) % (2*Math.PI));
			// A point's na is the direction of the segment leaving it and its pa the direction of
			// the segment arriving, so here the first point never gets a pa and the last point
			// never gets an na.
			pre_point.na = pathAngle;
			point.pa = pathAngle;
			pathAngle = (float) (pathAngle - Math.PI / 2);

			// Add Point to Normals
			float z1 = (float) (pre_width * Math.cos(pathAngle));
			float z2 = (float) (pre_width * Math.sin(pathAngle));
			float z3 = (float) (new_width * Math.cos(pathAngle));
			float z4 = (float) (new_width * Math.sin(pathAngle));
			
			// n1/n2 sit at the start of a segment and p1/p2 at its end, each offset along the
			// normal by that end's own width. For a segment from (0,0) to (10,0) with widths 2 and
			// 3: n1=(0,2), n2=(0,-2), p1=(10,3), p2=(10,-3).
			pre_point.n1 = new PointF(pre_x - z1, pre_y - z2);
			pre_point.n2 = new PointF(pre_x + z1, pre_y + z2);
			point.p1 = new PointF(x - z3, y - z4);
			point.p2 = new PointF(x + z3, y + z4);
			
			pre_point = point;
			pre_x = x;
			pre_y = y;
			pre_width = new_width;
		}
	}

}
