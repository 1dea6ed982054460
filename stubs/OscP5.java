// Stand-in for the receiving side of the OscP5 library, which no registry serves: it listens with
// JavaOSC's OSCPortIn and hands every message to the parent's event method as an OscIn. It sends
// nothing, so the remote host and send port stay unused.
import java.lang.reflect.Method;

import com.illposed.osc.OSCPortIn;

public class OscP5 {
	
	public OscP5(Object pParent, String pRemoteHost, int pSendPort, int pReceivePort, String pEventMethod){
		try{
			Method event=pParent.getClass().getMethod(pEventMethod, OscIn.class);
			OSCPortIn portIn=new OSCPortIn(pReceivePort);
			portIn.addListener(pAddress -> true, (pTime, pMessage) -> {
				try{
					event.invoke(pParent, new OscIn(pMessage));
				}catch(ReflectiveOperationException e){
					e.printStackTrace();
				}
			});
			portIn.startListening();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
}
