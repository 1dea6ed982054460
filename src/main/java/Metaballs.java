/*
 * Draws the outline of five metaballs as line segments in a Processing window, steered by OSC
 * messages. Each frame, draw has Metaballs2D rebuild a 60x60 scalar field from the balls'
 * positions and strengths, run marching squares over it, and draw the resulting segments scaled to
 * the window. OSC messages update the shared position buffers, the iso threshold, the blend rate
 * and the mode between frames. The constructor must set counts, iso range and address patterns
 * first, because initMetaballs and initOsc read them in setup.
 */
import processing.core.PApplet;

public class Metaballs extends PApplet{
	
	// ----------------------------------
	// Fields
	// ----------------------------------
	// metaballs parameters
	int									sNbMetaballs;
	Metaballs2D							sMetaballs;
	float								sIsoMin;
	float								sIsoMax;
	boolean                             sModeAttackRelease;
	
	// OSC
	
	OscP5 oscP5;
	String pattern_meta;
	String pattern_meta_x;
	String pattern_meta_y;
	String pattern_meta_attack;
	String pattern_meta_release;
	String pattern_meta_iso;
	String pattern_meta_isoliquid;
	String pattern_meta_mode;
	/**
	 * Last received normalized x (and y) per ball, kept between messages so a message carrying
	 * only x reuses the latest y.
	 */
	float osc_x[];
	float osc_y[];
	/**
	 * Makes oscEvent return until initOsc has allocated osc_x and osc_y.
	 */
	boolean sIsInitOSC;
	
	
	
	public void setup(){
		size(800,600, "processing.opengl.PGraphicsOpenGL");
		smooth();
		initMetaballs();
		initOsc();
	}
	
	public void draw(){
		background(255);
		stroke(0);
		// Must run before draw in the same frame, since draw only reads the segment list and edge
		// positions this fills.
		sMetaballs.computeMesh();
		sMetaballs.draw();		
	} 
	
	public void initMetaballs(){
		sMetaballs = new Metaballs2D();
		sMetaballs.init(60,60);
		// Starts at the middle of the range: (400+1500)/2 = 950.
		sMetaballs.setIsoValue((sIsoMax+sIsoMin)/2.f);   
		sMetaballs.createMeta(sNbMetaballs);
	}
	
	public void sPositionMetaballs(float pX[], float pY[]){
		for(int i=0; i<sNbMetaballs; i++){
			// Y is mirrored because the grid is drawn with y growing down the window; an OSC y of
			// 0.2 becomes 0.8, near the bottom.
			sMetaballs.getMeta(i).M_setPosition(pX[i],1.f-pY[i]);
		}
	}
	
	public void sSetIsovalueMetaballs(float pValue){
		// Maps a 0..1 control onto the iso range, e.g. 0.5 gives 400+0.5*1100 = 950; a higher iso
		// value shrinks the shapes.
		sMetaballs.setIsoValue(sIsoMin+pValue*(sIsoMax-sIsoMin));
	}
	
	public void sSetIsoLiquidMetaballs(float pValue){
		sMetaballs.setIsoLiquid(pValue);
	}
	
	public void sSetModeMetaballs(float pValue){
		sModeAttackRelease=(pValue!=0.f);
	}
	
	public void sSetStrengthMetaballs(float pValue[]){
		for(int i=0; i<sNbMetaballs; i++){
			sMetaballs.getMeta(i).M_setStrenght(pValue[i]);
		}
	}
	
	public void initOsc()
	{
		// Incoming messages are passed to the method named by the last argument.
		oscP5 = new OscP5(this,"192.168.2.7",9000,9000,"oscEvent");
		osc_x=new float[sNbMetaballs];
		osc_y=new float[sNbMetaballs];
		// The buffers start where createMeta puts the balls, at the centre (.5 mirrored is .5).
		java.util.Arrays.fill(osc_x, .5f);
		java.util.Arrays.fill(osc_y, .5f);
		sIsInitOSC=true;
	}
	
	public void oscEvent(OscIn pOscIn) {
		if(!sIsInitOSC) return;
		if (pOscIn.getData() != null) {
			// A coordinate message must carry exactly five floats, one per ball.
			if(pOscIn.checkAddrPattern(pattern_meta_x) && pOscIn.checkTypetag("fffff")){
				for(int i=0; i<sNbMetaballs; i++){
					osc_x[i]=pOscIn.getFloat(i);
				}
			}
			if(pOscIn.checkAddrPattern(pattern_meta_y) && pOscIn.checkTypetag("fffff")){
				for(int i=0; i<sNbMetaballs; i++){
					osc_y[i]=pOscIn.getFloat(i);
				}
			}
			// Runs for every message with data, not only x or y ones, reapplying the buffered
			// positions.
			sPositionMetaballs(osc_x, osc_y);
			if(pOscIn.checkAddrPattern(pattern_meta_iso) && pOscIn.checkTypetag("f")){
				sSetIsovalueMetaballs(pOscIn.getFloat(0));
			}
			if(pOscIn.checkAddrPattern(pattern_meta_isoliquid) && pOscIn.checkTypetag("f")){
				sSetIsoLiquidMetaballs(pOscIn.getFloat(0));
			}
			if(pOscIn.checkAddrPattern(pattern_meta_mode) && pOscIn.checkTypetag("f")){
				sSetModeMetaballs(pOscIn.getFloat(0));
			}
		}
	}
	
	public float oscGetFloat(OscIn pOscIn, String pPattern, float pPrevious){
		print(pOscIn.checkAddrPattern(pPattern));
		if(pOscIn.checkAddrPattern(pPattern) && pOscIn.checkTypetag("f")){
			return pOscIn.getFloat(0);
	    }
		// A message with another address or type leaves the caller's value unchanged.
		return pPrevious;
	}
	
	public static void main(String[] args) {
		PApplet.main(new String[] { "Metaballs" });
	}
	
	public Metaballs(){
		sNbMetaballs=5;
		sIsoMin=400;
		sIsoMax=1500;
		sModeAttackRelease=false;
		// OSC pattern init
		pattern_meta="/Metaballs";
		pattern_meta_x=pattern_meta+"/x";
		pattern_meta_y=pattern_meta+"/y";
		pattern_meta_attack=pattern_meta+"/attack";
		pattern_meta_release=pattern_meta+"/release";
		pattern_meta_iso="/isoValue/x";
		pattern_meta_isoliquid="/isoLiquid/x";
		pattern_meta_mode="/mode/x";
		
		sIsInitOSC=false;
 	}
	
	// ----------------------------------
	// Metaballs2D
	// ----------------------------------
	class Metaballs2D {
		
		// param metaball
		
		float isovalue;
		/**
		 * Per-frame blend between old and new field values: 1 jumps straight to the new field,
		 * smaller values make it lag.
		 */
		float isoliquid;
		int resx, resy;
		float stepx, stepy;
		float gridValue[];
		int nbGridValue;
		/**
		 * For each grid point, the index of the first of its two edge vertices: slot 0 lies on the
		 * edge towards x+1, slot 1 on the edge towards y+1.
		 */
		int voxel[];
		int nbVoxel;
		EdgeVertex edgeVrt[];
		int nbEdgeVrt;
		/**
		 * Pairs of edgeVrt indices, two per segment; nbLineToDraw counts indices while building
		 * and segments afterwards.
		 */
		int lineToDraw[];
		int nbLineToDraw;
		Metaball meta[];
		int nbMeta;
		
		public void setIsoLiquid(float pIsoLiquid){
		  this.isoliquid=pIsoLiquid;
		  // The floor keeps the field moving towards its target; zero would freeze it.
		  if( this.isoliquid<0.0001f) this.isoliquid=0.0001f;
		}
		
		public void createMeta(int pNbMetaballs){
			meta = new Metaball[pNbMetaballs];
			nbMeta= pNbMetaballs;
			for(int i=0; i<pNbMetaballs; i++){
			  meta[i] = new Metaball();
			  meta[i].M_setPosition(.5f, .5f);
			  meta[i].M_setStrenght(10);
			}
		}
		
		public Metaball getMeta(int pIdxMeta){
			if(pIdxMeta>=nbMeta) return null;
			return meta[pIdxMeta];
		}
		
		public void init(int pResx, int pResy) {
			resx=pResx;
			resy=pResy;
			// With 60 points the step is 1/59, so the last point sits exactly at 1.0.
			stepx=1.0f/(resx-1);
			stepy=1.0f/(resy-1);
			int ofsEdge=0;
			nbGridValue=resx*resy;
			gridValue = new float[nbGridValue];
			for(int i=0; i<nbGridValue; i++){
			  gridValue[i]=0;
			}
			nbVoxel=nbGridValue;
			voxel = new int[nbVoxel];
			int maxEdgeVertex=2*nbVoxel;
			edgeVrt = new EdgeVertex[maxEdgeVertex];
			nbEdgeVrt=0;
			lineToDraw = new int[maxEdgeVertex];
			nbLineToDraw=0;
			float posx=0;
			float posy=0;
			for (int i = 0; i < resx; i++) { 
				posy=0;
				for (int j = 0; j < resy; j++) { 
					voxel[i+(resx*j)]=ofsEdge;
					// Both vertices start at the grid point; computeMesh later slides the x of
					// slot 0 or the y of slot 1 along its edge.
					edgeVrt[ofsEdge]=new EdgeVertex(posx*stepx, posy*stepy);
					ofsEdge++;
					edgeVrt[ofsEdge]=new EdgeVertex(posx*stepx, posy*stepy);
					ofsEdge++;
					gridValue[i+(resx*j)]=0;
					posy++;
			    }
				posx++;
			}
		}
		
		public void computeIsovalue(){
			
			float pX=0;
			float pY=0;
				
			for (int i = 0; i < resx; i++) { 
				pY=0;
				for (int j = 0; j < resy; j++) { 
					float res=0;
					for(int w=0; w<nbMeta; w++){
				      // Each ball adds strength over squared distance, and the 0.001 keeps the sum
				      // finite at the ball's centre; strength 10 at distance 0.1 gives 10/0.011 ≈
				      // 909, just under the default iso of 950.
				      float dst=sqrt((pX-meta[w].m_x)*(pX-meta[w].m_x) + (pY-meta[w].m_y)*(pY-meta[w].m_y));
				      res += (meta[w].m_strength / (dst*dst + 0.001f));
					}
					
					// Exponential smoothing: with isoliquid 0.25, old value 0 and new value 1000,
					// the point becomes 250 this frame.
					gridValue[i+(resx*j)]+=(res-gridValue[i+(resx*j)])*this.isoliquid;
			
				    pY+=stepy;
				}
				pX+=stepx;
			}
		}
		
		public void computeMesh(){
			
			computeIsovalue();
			
			nbLineToDraw = 0;
			
			float px=0;
			float py=0;
		    // Stops one short on each axis because a cell also reads points i+1 and j+1.
		    for (int i = 0; i < resx-1; i++) { 
		    	py=0;
				for (int j = 0; j < resy-1; j++) { 
					int idxCstruc=(i+(resx*j));
					int squareIndex=getSquareIndex(i,j);
					int idxEdge=0;
					int cut;
					// The edgeCut row lists the crossed edges (0 bottom, 1 right, 2 top, 3 left),
					// ending at -1. edgeOffsetInfo turns an edge into its owning grid point and
					// slot, e.g. edge 1 is slot 1 of point (i+1,j).
					while((cut=MetaballsTable.edgeCut[squareIndex][idxEdge++])!=-1){
						int side[]=MetaballsTable.edgeOffsetInfo[cut];
						int x=i+side[0];
						int y=j+side[1];
						int idx=x+(resx*y);
						// Neighbouring cells name the same shared vertex, so their segments join.
						lineToDraw[nbLineToDraw++]=voxel[idx]+side[2];					
					}
					// Bit 1 means the bottom edge is crossed and bit 2 the left edge; only these
					// two owned edges are positioned here, the others by the cell that owns them.
					int frag=MetaballsTable.edgeToCompute[squareIndex];
					if(frag>0){
						if((frag&1)>0){
							float s1=isovalue-gridValue[idxCstruc];
							float s2=gridValue[idxCstruc+1]-gridValue[idxCstruc];
							// Linear interpolation: corners 800 and 1100 with iso 950 give scl
							// 0.5, the midpoint. s2 is nonzero because a crossed edge has corners
							// on both sides.
							float scl=s1/s2;
							float posScl=1-scl;
							edgeVrt[voxel[idxCstruc]].x=px*posScl + scl*(px+stepx);
						}
						if((frag&2)>0){
							float s1=isovalue-gridValue[idxCstruc];
							float s2=gridValue[idxCstruc+resx]-gridValue[idxCstruc];
							float scl=s1/s2;
							float posScl=1-scl;
							edgeVrt[voxel[idxCstruc]+1].y=py*posScl + scl*(py+stepy);
						}
					}
					py+=stepy;
			    }
		    	px+=stepx;
			}
		    
		    // Turns the count of indices into a count of segments.
		    nbLineToDraw/=2;
		}
		
		public int getSquareIndex(int pX, int pY){
			
			int res=0;
			
			int idxCstruc=(pX+(resx*pY));
			int idxCstrucTop=pX+(resx*(pY+1));
		
			// update edge flags
			
			// --Y 
			// |  3  2
			// |  0  1 
			// -------X
					
			if(gridValue[idxCstruc]<isovalue){
				// A set bit marks a corner below the iso value, outside the shape; the four bits
				// give a case 0..15, e.g. only corner 0 outside gives 1.
				res|=1;
			}
			
			if(gridValue[idxCstruc+1]<isovalue){
				res|=2;
			}
			
			if(gridValue[idxCstrucTop+1]<isovalue){
				res|=4;
			}
			
			if(gridValue[idxCstrucTop]<isovalue){
			  res|=8;
			}
			
			return res;
		}
		
		public void setIsoValue(float pIsoValue){
			isovalue=pIsoValue;
		}
		
		// rendering options
		
		public void draw(){
			// Vertex coordinates are in 0..1 and are scaled to the window here.
			for(int i=0; i<nbLineToDraw; i++){
				int idxEdge1=lineToDraw[i*2];
				int idxEdge2=lineToDraw[i*2+1];
				line(edgeVrt[idxEdge1].x*width, edgeVrt[idxEdge1].y*height, 
					 edgeVrt[idxEdge2].x*width, edgeVrt[idxEdge2].y*height);
			}
		}
		public void drawGrid(int pDetail_x, int pDetail_y){
			// Draws resx horizontal lines stepy*pDetail_y apart and resy vertical lines
			// stepx*pDetail_x apart, each running from 0 to pDetail.
			float scx=stepx*pDetail_x;
			float scy=stepy*pDetail_y;
			float cy=0;
			for (int j = 0; j < resx; j++) { 
				line(0, cy, pDetail_x, cy);
				cy+=scy;
			}
			float cx=0;
			for (int j = 0; j < resy; j++) { 
				line(cx, 0, cx, pDetail_y);
				cx+=scx;
			}
		}
		
		Metaballs2D(){
			isoliquid=1;
		}
	}
	
	// ---------------------------------
	// Metaball
	// ---------------------------------
	class Metaball {
		float m_x;
		float m_y;
		float m_strength; 

		public void M_setStrenght(float pVal){
			m_strength=pVal;
		}
		
		public void M_setPosition(float pX, float pY){
			m_x=pX;
			m_y=pY;
		}
		
		Metaball(){
			
		}
	}
	
	// ---------------------------------
	// MetaballsTable
	// ---------------------------------
	static class MetaballsTable {
	
		/*
		* Table Of cuted edges on the interpoled basis shape
		*/
		
		static int edgeCut[][]={
				{-1,-1,-1,-1,-1},
				{0,3,-1,-1,-1},
				{0,1,-1,-1,-1},
				{3,1,-1,-1,-1},
				{1,2,-1,-1,-1}, 
				{1,2,0,3,-1},  
				{0,2,-1,-1,-1}, 
				{3,2,-1,-1,-1},
				{3,2,-1,-1,-1},
				{0,2,-1,-1,-1},
				{1,2,0,3,-1},  
				{1,2,-1,-1,-1},  
				{3,1,-1,-1,-1},
				{0,1,-1,-1,-1},
				{0,3,-1,-1,-1},
				{-1,-1,-1,-1,-1}			
		}; 
		
		/*
		 * Offset link informations to process compatibity 
		 * between tiles
		 * use an offset for side 1 & 3
		 */
	   static int edgeOffsetInfo[][]={
			    {0,0,0},
				{1,0,1},
				{0,1,0},
				{0,0,1} 
		};
		
	   /*
		 * Edge Flags 
		 */
		static int edgeToCompute[]={
			0,			
			3,
			1,
			2,
			0,
			3,
			1,
			2,
			2,
			1,
			3,
			0,
			2,
			1,
			3,
			0,
		};

	}
	
	/**
	 * A point on a grid edge in normalized coordinates, moved each frame by computeMesh.
	 */
	class EdgeVertex{
		float x;
		float y;
		EdgeVertex(float pX, float pY){
			x=pX;
			y=pY;
		}
	};

}
