/*
 * Drives one shared sketch through real OSC messages sent over loopback to port 9000, which the
 * sketch must be listening on after initOsc, and checks how each address changes its state. State
 * carries over between tests, so the name order fixed below matters. Delivery is asynchronous, so
 * each test polls with await until the expected effect shows. The last two tests call oscEvent and
 * oscGetFloat directly with OscIn messages built in the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortOut;

// In name order, so that firstIsoValue... sends the first message the sketch receives.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OscTest {
	
	static Metaballs sketch;
	static OSCPortOut out;
	
	@BeforeClass
	public static void openPort() throws Exception{
		sketch=new Metaballs();
		sketch.initMetaballs();
		sketch.initOsc();
		out=new OSCPortOut(InetAddress.getLoopbackAddress(), 9000);
	}
	
	static OSCMessage message(String pAddress, Object... pArguments){
		// Boxed arguments keep their type, so .3f goes out as a Float and 1 as an Integer, which
		// gives different typetags.
		return new OSCMessage(pAddress, Arrays.asList(pArguments));
	}
	
	static void send(String pAddress, Object... pArguments) throws Exception{
		out.send(message(pAddress, pArguments));
	}
	
	// Waits until the sketch has handled what was sent.
	static void await(BooleanSupplier pHandled) throws InterruptedException{
		// Polls up to 500 times at 10 ms, about five seconds, before the final assertion fails.
		for(int i=0; i<500 && !pHandled.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(pHandled.getAsBoolean());
	}
	
	@Test
	public void firstIsoValueMapsOntoFourHundredToFifteenHundredAndLeavesTheBallsAtTheCentre() throws Exception{
		send("/isoValue/x", .3f);
		// 0.3 maps to 400 + 0.3 * 1100 = 730.
		await(() -> Math.abs(sketch.sMetaballs.isovalue-730)<1e-3);
		assertEquals(.5f, sketch.sMetaballs.getMeta(0).m_x, 0);
		assertEquals(.5f, sketch.sMetaballs.getMeta(0).m_y, 0);
	}
	
	@Test
	public void positionsMoveTheBallsWithYMirrored() throws Exception{
		send("/Metaballs/x", .1f, .2f, .3f, .4f, .5f);
		send("/Metaballs/y", .5f, .6f, .7f, .8f, .9f);
		// The test waits on the last value of the last message. y is stored as 1 - y, so 0.5 to
		// 0.9 become 0.5 down to 0.1.
		await(() -> sketch.sMetaballs.getMeta(4).m_y==1-.9f);
		for(int i=0; i<5; i++){
			assertEquals(.1f*(i+1), sketch.sMetaballs.getMeta(i).m_x, 1e-6);
			assertEquals(.5f-.1f*i, sketch.sMetaballs.getMeta(i).m_y, 1e-6);
		}
	}
	
	@Test
	public void isoLiquidIsHeldAtItsFloor() throws Exception{
		// A value below the floor is raised to .0001. The second send checks that a value above
		// the floor is taken unchanged.
		send("/isoLiquid/x", .00001f);
		await(() -> sketch.sMetaballs.isoliquid==.0001f);
		send("/isoLiquid/x", .5f);
		await(() -> sketch.sMetaballs.isoliquid==.5f);
	}
	
	@Test
	public void modeIsOnForAnyNonzeroValue() throws Exception{
		// 2 lies outside 0..1 yet still turns the mode on.
		send("/mode/x", 2f);
		await(() -> sketch.sModeAttackRelease);
		send("/mode/x", 0f);
		await(() -> !sketch.sModeAttackRelease);
	}
	
	@Test
	public void otherTypetagsAndAddressesChangeNothing() throws Exception{
		send("/Metaballs/x", .2f, .2f, .2f, .2f, .2f);
		send("/isoValue/x", 0f);
		// These are four floats rather than five, so the message does not match.
		send("/Metaballs/x", .9f, .9f, .9f, .9f);
		send("/isoValue/x", 1);
		send("/isoValue/y", 1f);
		// Messages are handled in order: this one comes last.
		send("/isoLiquid/x", .25f);
		await(() -> sketch.sMetaballs.isoliquid==.25f);
		assertEquals(.2f, sketch.sMetaballs.getMeta(0).m_x, 0);
		// 400 comes from the 0f message (400 + 0 * 1100). The int message and the /isoValue/y
		// message left it unchanged.
		assertEquals(400, sketch.sMetaballs.isovalue, 0);
	}
	
	@Test
	public void messagesBeforeInitOscAreDropped(){
		Metaballs early=new Metaballs();
		early.initMetaballs();
		// The sketch never ran initOsc, so isovalue keeps its initial 950.
		early.oscEvent(new OscIn(message("/isoValue/x", .3f)));
		assertEquals(950, early.sMetaballs.isovalue, 0);
	}
	
	@Test
	public void oscGetFloatGivesTheFloatWhereAddressAndTypetagMatch(){
		OscIn iso=new OscIn(message("/isoValue/x", .3f));
		assertEquals(.3f, sketch.oscGetFloat(iso, "/isoValue/x", 1), 0);
		assertEquals(1, sketch.oscGetFloat(iso, "/mode/x", 1), 0);
		// An int argument gives the default 1, so a typetag mismatch is treated like a wrong
		// address.
		assertEquals(1, sketch.oscGetFloat(new OscIn(message("/isoValue/x", 3)), "/isoValue/x", 1), 0);
	}
}
