/*
 * Defines the LAN wire format: frames with a 4-byte big-endian length prefix, limited in size and
 * JSON nesting depth. It also holds the IPv4 subnet test and the DNS-SD service name derived from
 * a device id.
 */
package ru.oblebex.messenger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class LanFrames {
    static final int MAX_BYTES=128 * 1024;
    /**
     * Lengths outside 2 to 131072 are rejected before the buffer is allocated; readFully blocks
     * until every byte arrives or the stream ends.
     */
    static byte[] read(InputStream input)throws IOException{DataInputStream stream=new DataInputStream(input);int length=stream.readInt();if(length<2||length>MAX_BYTES)throw new IOException("Invalid LAN frame size");byte[] bytes=new byte[length];stream.readFully(bytes);checkDepth(bytes);return bytes;}
    /**
     * Counts { and [ against } and ] outside quoted strings, skipping escaped characters. For
     * {"a":[1]}, depth peaks at 2; a 17th level, an extra closer or an unterminated string is
     * rejected.
     */
    static void checkDepth(byte[] bytes)throws IOException{int depth=0;boolean string=false,escape=false;for(byte value:bytes){int c=value&255;if(string){if(escape)escape=false;else if(c==92)escape=true;else if(c==34)string=false;continue;}if(c==34)string=true;else if(c==123||c==91){if(++depth>16)throw new IOException("LAN JSON nesting limit");}else if(c==125||c==93){if(--depth<0)throw new IOException("Invalid LAN JSON");}}if(string||depth!=0)throw new IOException("Invalid LAN JSON");}
    static void write(OutputStream output,byte[] bytes)throws IOException{if(bytes.length<2||bytes.length>MAX_BYTES)throw new IOException("Invalid LAN frame size");DataOutputStream stream=new DataOutputStream(output);stream.writeInt(bytes.length);stream.write(bytes);stream.flush();}
    /**
     * Compares octets under the prefix mask. With prefix 20, the first two octets use mask 255,
     * the third uses 240 and the fourth 0, so third octets 16 and 31 both give 16 and count as the
     * same subnet.
     */
    static boolean sameSubnet(InetAddress first,InetAddress second,int prefix){if(!(first instanceof Inet4Address)||!(second instanceof Inet4Address)||!first.isSiteLocalAddress()||!second.isSiteLocalAddress()||second.isLoopbackAddress()||second.isMulticastAddress()||prefix<8||prefix>30)return false;byte[] a=first.getAddress(),b=second.getAddress();for(int index=0;index<4;index++){int bits=Math.max(0,Math.min(8,prefix-index*8));int mask=bits==0?0:(255<<(8-bits))&255;if((a[index]&mask)!=(b[index]&mask))return false;}return true;}
    /**
     * Gives "pm-" plus the first 12 bytes of the SHA-256 of the id as hex, 27 characters in all.
     */
    static String serviceName(String value){try{byte[] digest=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII));StringBuilder name=new StringBuilder("pm-");for(int index=0;index<12;index++)name.append(String.format(Locale.ROOT,"%02x",digest[index]&255));return name.toString();}catch(Exception error){throw new IllegalArgumentException("Invalid discovery identity");}}
}
