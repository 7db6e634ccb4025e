/*
 * Finds a key byte sequence in a buffer and keeps the matched key position in index between calls,
 * so a key split across consecutive buffers is still found; reset clears that carried state.
 */
package fox.core.util.http;

public class Trigger{
	public static byte[] HEADER_SPLITOR = new byte[]{13,10,13,10};
	public static byte[] SPLITOR = new byte[]{13,10};
	private byte[] key;
	private int index = 0;
	public Trigger(byte[] key){
		this.key = key;
		this.index = 0;
	}
	
	public byte[] getKey(){
		return key;
	}
	
	public int getKeyLength(){
		return key.length;
	}
	
	public void reset(){
		this.index = 0;
	}
	
	public int trigger(byte[] buf){
		return trigger(buf, 0, buf.length);
	}
	
	/**
	 * length acts as an exclusive end position, and -1 means buf.length. For example, SPLITOR in
	 * "abc\r\n12..." matches at positions 3 and 4, so 4, the position of the last key byte, is
	 * returned.
	 */
	public int trigger(byte[] buf, int offset, int length){
		int result = -1;
		if(length == -1){
			length = buf.length;
		}
		
		int i=offset;
		int j=index;
		for(; i < length && j < key.length; i++,j++){
			if(key[j] != buf[i]){
				j = key[0] == buf[i] ? 0 : -1;
			}
		}

		if(j == key.length){
			result = i-1;
		}else if(j > 0 && i == length){
			index = j;
		}else{
			index = 0;
		}
		return result;
	}
	
	
	public static void main(String[] args){
		String content="abc\r\n12\r\ndef";
		System.out.println("length="+content.length());
		byte[] buf = content.getBytes();
		
		Trigger trigger = new Trigger(SPLITOR);
		int index = trigger.trigger(buf);
		System.out.println("index="+index);
	}
}
