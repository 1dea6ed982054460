// Stand-in for the OscP5 library's received message, which no registry serves: it reads a message
// that JavaOSC has decoded.
import com.illposed.osc.OSCMessage;

public class OscIn {
	
	OSCMessage message;
	
	OscIn(OSCMessage pMessage){
		message=pMessage;
	}
	
	public Object[] getData(){
		return message.getArguments().toArray();
	}
	
	public boolean checkAddrPattern(String pPattern){
		return message.getAddress().equals(pPattern);
	}
	
	public boolean checkTypetag(String pTypetag){
		StringBuilder typetag=new StringBuilder();
		for(Object argument : message.getArguments()){
			typetag.append(typetag(argument));
		}
		return typetag.toString().equals(pTypetag);
	}
	
	public float getFloat(int pIndex){
		return ((Number) message.getArguments().get(pIndex)).floatValue();
	}
	
	// The type letter of one argument as JavaOSC decodes it.
	static char typetag(Object pArgument){
		if(pArgument instanceof Float) return 'f';
		if(pArgument instanceof Integer) return 'i';
		if(pArgument instanceof String) return 's';
		if(pArgument instanceof Double) return 'd';
		if(pArgument instanceof Long) return 'h';
		if(pArgument instanceof Character) return 'c';
		if(pArgument instanceof byte[]) return 'b';
		if(pArgument instanceof Boolean) return ((Boolean) pArgument)?'T':'F';
		if(pArgument==null) return 'N';
		return '?';
	}
}
