/*
 * Checks the Metaballs sketch's iso-contour grid in two ways. One test runs initMetaballs and
 * computeMesh and expects a single closed ring at the expected radius. The other tests use 2x2
 * grids with hand-set values to pin down the square index bits, the edge cut points, strength
 * setting and grid drawing. JUnit builds a new test instance for each test method, so each test
 * gets its own fresh sketch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import processing.core.PGraphicsJava2D;

public class MetaballsTest {
	
	Metaballs sketch=new Metaballs();
	
	// A grid whose values are set by the test, not by the balls.
	Metaballs.Metaballs2D grid(float... pValues){
		// The empty computeIsovalue keeps computeMesh from overwriting the test's gridValue with
		// values computed from the balls.
		Metaballs.Metaballs2D metaballs=sketch.new Metaballs2D(){
			public void computeIsovalue(){}
		};
		metaballs.init(2,2);
		// With 950, a value of 800 lies below the iso value and 1100 lies above it, so each
		// corner's side is clear.
		metaballs.setIsoValue(950);
		metaballs.gridValue=pValues;
		return metaballs;
	}
	
	@Test
	public void startDrawsOneClosedContourAroundTheCentre(){
		sketch.initMetaballs();
		Metaballs.Metaballs2D metaballs=sketch.sMetaballs;
		metaballs.computeMesh();
		assertTrue(metaballs.nbLineToDraw>0);
		// The array counts how often each edge vertex index appears as a segment end. lineToDraw
		// holds two indices per segment, hence the loop bound of nbLineToDraw*2.
		int ends[]=new int[metaballs.edgeVrt.length];
		for(int i=0; i<metaballs.nbLineToDraw*2; i++){
			Metaballs.EdgeVertex vertex=metaballs.edgeVrt[metaballs.lineToDraw[i]];
			// 5 balls of strength 10 give 50 / (d*d + 0.001) = 950 at d = 0.227.
			assertEquals(0.227, Math.hypot(vertex.x-.5f, vertex.y-.5f), 0.002);
			ends[metaballs.lineToDraw[i]]++;
		}
		// Closed: every end point is shared by two segments.
		for(int count : ends) assertTrue(count==0 || count==2);
	}
	
	@Test
	public void squareIndexSetsOneBitPerCornerBelowTheIsoValue(){
		// Grid values in the order (0,0), (1,0), (0,1), (1,1): corners 0, 1, 3, 2.
		assertEquals(2|4, grid(1100, 800, 1100, 800).getSquareIndex(0,0));
		// Only (0,1), which is corner 3, holds 800, so only bit 8 is set.
		assertEquals(8, grid(1100, 1100, 800, 1100).getSquareIndex(0,0));
	}
	
	@Test
	public void edgesAreCutWhereTheFieldCrossesTheIsoValue(){
		// Only corner (0,0) is below, so one segment joins the bottom and left edges. Each cut
		// lies at (950-800)/(1100-800) = 0.5 along its edge.
		Metaballs.Metaballs2D metaballs=grid(800, 1100, 1100, 1100);
		metaballs.computeMesh();
		assertEquals(1, metaballs.nbLineToDraw);
		Metaballs.EdgeVertex bottom=metaballs.edgeVrt[metaballs.lineToDraw[0]];
		Metaballs.EdgeVertex left=metaballs.edgeVrt[metaballs.lineToDraw[1]];
		assertEquals(.5f, bottom.x, 0);
		assertEquals(0, bottom.y, 0);
		assertEquals(0, left.x, 0);
		assertEquals(.5f, left.y, 0);
	}
	
	@Test
	public void publicCallsSetStrengthsAndDrawTheGrid(){
		sketch.initMetaballs();
		sketch.sSetStrengthMetaballs(new float[]{1, 2, 3, 4, 5});
		for(int i=0; i<5; i++){
			assertEquals(i+1, sketch.sMetaballs.getMeta(i).m_strength, 0);
		}
		// The 21x21 canvas becomes the sketch's g, so drawGrid's lines land in its pixels.
		// noSmooth keeps those pixels pure black or white.
		PGraphicsJava2D canvas=new PGraphicsJava2D();
		canvas.setParent(sketch);
		canvas.setSize(21, 21);
		sketch.g=canvas;
		canvas.beginDraw();
		canvas.noSmooth();
		canvas.background(255);
		canvas.stroke(0);
		grid().drawGrid(20, 20);
		canvas.endDraw();
		canvas.loadPixels();
		// A 2x2 grid has lines at 0 and 20 each way.
		assertEquals(0xff000000, canvas.pixels[0+21*5]);
		assertEquals(0xff000000, canvas.pixels[5+21*20]);
		// Pixel (5,5) lies inside the only cell, away from every line.
		assertEquals(0xffffffff, canvas.pixels[5+21*5]);
	}
}
