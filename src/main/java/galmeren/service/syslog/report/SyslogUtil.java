/*
 * Positions a SyslogReader for time-based reading and converts IPv4 addresses. seekSyslogFile
 * jumps through the file in READ_LENGTH steps, reads the timestamp that follows each "#\n" marker,
 * and seeks back to the last marker older than the start time. longToIP and ipToLong convert
 * between dotted strings and 32-bit values.
 */
package galmeren.service.syslog.report;

import galmeren.service.syslog.util.SyslogReader;

import java.io.IOException;
import java.util.StringTokenizer;

public class SyslogUtil {
	public static int READ_LENGTH = 1000000;
	
	public static void seekSyslogFile(
			SyslogReader inkreader,
			long starttime 
	){
		long reseek = 0;
		long length = inkreader.length();
		// A file shorter than one step is left at its current position.
		if(length < READ_LENGTH) return;
		
		try{
			long ltime = 0;
    		char[] token = new char[1];
    		char tokenl = '0';
    		skipLoop:
    		while(inkreader.skip(READ_LENGTH)){
		    	while(true){
		            inkreader.readChars(token, 0, 1);
		            if(tokenl == '#' && token[0] == '\n'){
		            	ltime = inkreader.readLong();
		            	if(ltime >= starttime){
		            		break skipLoop;
		            	}else{
		            		// Backs up over the 8-byte timestamp just read; with markers at times
		            		// 10, 20 and 30 and a starttime of 25, the scan stops at 30 and the
		            		// final seek lands on the 20 marker.
		            		reseek = inkreader.getFilePointer() - 8;
		            		break;
		            	}
		            }
		            tokenl = token[0];
		    	}
    		}
		}catch (IOException e){
            // An IOException whose message is "EOF" just ends the scan; reseek keeps the last
            // older marker, or 0 if none was found.
            if (!e.getMessage().equals("EOF")){
    		    e.printStackTrace();
            }
    	}
		try{
			inkreader.seek(reseek);
		}catch (IOException e){
            if (!e.getMessage().equals("EOF")){
    		    e.printStackTrace();
            }
    	}
	}
	
	public static String longToIP(long l) {
        String sip = "";
        // Keeps only the low 32 bits; for example, 3232235777 gives 192.168.1.1.
        l = (l << 32) >>> 32;
        byte[] bip = new byte[4];
        bip[0] = (byte) ((l >> 24) & 0xFF);
        bip[1] = (byte) ((l >> 16) & 0xFF);
        bip[2] = (byte) ((l >> 8) & 0xFF);
        bip[3] = (byte) (l & 0xFF);
        for (int i = 0; i < bip.length; i++) {
            if (bip[i] >= 0) {
                sip += bip[i];
            } else {
                // Bytes are signed, so 0xC0 reads as -64, and 256 + -64 restores 192.
                sip += 256 + bip[i];
            }
            if (i != 3) {
                sip += ".";
            }
        }
        return sip;
    }
    
    public static long ipToLong(String sip){
        long ret = 0;
        int i = 3;
        StringTokenizer stk = new StringTokenizer(sip,".");
        for(; stk.hasMoreTokens(); i--){
            try{
                long n = Long.parseLong(stk.nextToken());
                if(n<0||n>255){
                return -1;
                }
                ret += (n << (i*8));
            }catch(Exception e){return -1;}
        }
        // i reaches -1 only after exactly four tokens, so "1.2.3" returns -1, as does any part
        // outside 0..255 or any part that is not a number.
        return (i!=-1)?-1:ret;
    }
}
