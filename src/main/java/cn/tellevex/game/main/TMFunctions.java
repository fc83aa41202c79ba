package cn.tellevex.game.main;

import cn.zaldelor.engine.ICanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class TMFunctions {
	public static Random rand = new Random();
	private static int[] crc_table;
	
	/**
	 * Clearing the sign bit keeps the result in 0..mod-1; Random below can be negative, in
	 * -(mod-1)..mod-1.
	 */
	public static final int RandomPositive(int mod) { return ((rand.nextInt() & 0x7fffffff) % mod); }
	public static final int Random(int mod) { int ret = rand.nextInt(); return (ret % mod); }

	/**
	 * Returns the content of the specified resource as a byte array.
	 * 
	 * @param file  File to load.
	 * @return 	    This method returns the byte array of the specified resource file or null if it is not found.
	 */
	public static byte[] getResourceAsByteArray(String file) {
		// Stays null if any exception occurs, including a missing resource.
		byte[] b = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataInputStream dis = new DataInputStream(baos.getClass().getResourceAsStream(file));
			byte[] buffer = new byte[64];
			for(;;) {
				int length=0;
				length = dis.read(buffer);
				if(length == -1) break;
				baos.write(buffer, 0, length);
			}
			b = baos.toByteArray();
			dis.close();
			baos.close();
		}
		catch(Exception e) { }

		return b;
	}
	
	/**
	 * Returns a DataInputStream object that contains the content of the specified resource.
	 * 
	 * @param file  File to open.
	 * @return      This method returns the DataInputStream object of the specified resource file or null if it is not found.
	 */
	public static DataInputStream getResourceAsStream(String file) {
		DataInputStream dis = null;
		try { dis = new DataInputStream(file.getClass().getResourceAsStream(file)); }
		catch(Exception e) { }
		return dis;
	}
	
	// sine of 0..90 degrees, scaled by 1024
	private static final int SIN_ANGLE[] =
	{0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 
	177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 
	350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 
	511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 
	658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 
	784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 
	886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 
	962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 
	1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 
	1024 };

	public static final int sin(int angle) {
		// Java's % keeps the sign of the dividend, so -30 gives -30 and is shifted to 330,
		// returning -511.
		int n1 = angle % 360;
		if(n1 < 0) {
			n1 += 360;
		}
		if(n1 <= 90) {
			return SIN_ANGLE[n1];
		}
		if(n1 <= 180) {
			return SIN_ANGLE[180 - n1];
		}
		if(n1 <= 270) {
			return -SIN_ANGLE[n1 - 180];
		} else {
			return -SIN_ANGLE[360 - n1];
		}
	}

	public static final int cos(int i) {
		return sin(i + 90);
	}

	public static int tangente(int i) {
		// At 90 degrees cos is 0 and sin is 1024, giving Integer.MAX_VALUE.
		if (cos(i) == 0) return sin(i) > 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		// Both values carry the 1024 scale, so the quotient is the plain tangent truncated: 45
		// gives 1, 30 gives 511 / 886 = 0.
		return sin(i) / cos(i);
	}

	//carga lenguaje formato texto
	public static final String[] loadLang(String file) {
		// Line count is the number of LF bytes plus one.
		int file_lines = 1;

		byte[] file_data = null;	
		file_data = getResourceAsByteArray(file);

		for(int i=0; i<file_data.length; i++) {
			if (file_data[i] == 10) file_lines++;
		}
		int file_data_ini = 0;
		String[] lang = new String[file_lines];
		for (int ii = 0; ii < file_lines; ii++) {
			int i = file_data_ini;
			while(i < file_data.length && (file_data[i] != 10 && file_data[i] != 13)){
				// Bytes equal to CHARACTER_ENTER become LF inside the stored text.
				if((file_data[i] & 0xff) == CHARACTER_ENTER) file_data[i] = 10;
				i++;
			}
			lang[ii] = new String(file_data, file_data_ini, (i - file_data_ini) );
			file_data_ini += (i - file_data_ini + 1);
			if(i < file_data.length){
				// After a CR one more byte is skipped, taking it as the LF of a CRLF pair.
				if(file_data[i] == 13) file_data_ini++;
			}
		}
		return lang;
	}
	
	public static final String[] loadLangUnicode(DataInputStream dis, int file_lines){
		String[] lang = new String[file_lines];
		try
		{
			for (int ii = 0; ii < file_lines; ii++)
			{
				// readUTF expects a 2-byte length prefix followed by modified UTF-8.
				String s = dis.readUTF();
				s = replace(s, "?", "\n");
				lang[ii] = s;
			}
			dis.close();
		}
		catch (IOException ioexception)
		{
			// Entries after a failed read stay null.
			ioexception.printStackTrace();
		}
		return lang;
	}
	
	//carga lenguaje fichero dados del fichero
	public static final String[] loadLang(DataInputStream file_lang, int num_lines) {
		String[] lang = new String[num_lines];
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		for(int j=0; j<num_lines; j++) {
			byteArrayOutputStream.reset();
			try {
				byte b = file_lang.readByte();
				do{
					if((b & 0xff) == CHARACTER_ENTER) b = 10;
					byteArrayOutputStream.write(b & 0xff);
					b = (byte)file_lang.readUnsignedByte();
				}while(b != 10 && b != 13);
				lang[j] = new String(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
				// Consumes the byte following a CR as the LF of a CRLF pair.
				if(b == 13)	file_lang.readByte();
			}catch(EOFException e){
				// At end of stream the partial line is kept.
				lang[j] = new String(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
			}catch (IOException e) { }
		}
		return lang;
	}

	//obtiene el texto de un tiempo en milisegundos
	public static String getTimeText(long time) {
		StringBuffer sb = new StringBuffer();
		int min, sec;
		time/=1000;

		min = (int)time;
		min/=60;

		if (min < 10) sb.append("0");
		sb.append(min);
		sb.append(':');

		sec = (int) (time - (min*60));
		if (sec < 10) sb.append("0");
		sb.append(sec);

		return sb.toString();
	}

	/****************************************
	 * Replaces characters in a String.
	 * 
	 * @param t		String to process. 
	 * @param s		Pattern to replace. 
	 * @param r		Pattern to replace by. 
	 * @return		Returns the string with the specified modification.
	 ****************************************/
	public static String replace(String t, String s, String r) {
		// Plain, non-regex replacement of every non-overlapping match, left to right.
		if(t.length() == 0 || s.length() == 0) return t;
		int l = s.length();
		StringBuffer result = new StringBuffer();

		String element;
		int n = t.indexOf(s);
		while(n != -1) {
			if(n != 0) {
				element = t.substring(0, n - l + s.length());
				result.append(element + r);
			} else {
				result.append(r);
			}
			t = t.substring(n + l);
			n = t.indexOf(s);
		}
		result.append(t);
		t = result.toString();
		return t;
	}

	/****************************************
	 * Calculate CRC32 of the byteArray.
	 *
	 * @param buf  byte array.
	 * @return	   this number is high ordered, so only 32 bits are valid
	 ****************************************
	 */
	public static long getCRC32(byte buf[], int offset, int len) {
		int c;
		// The table is built once, on the first call.
		if (crc_table == null) {
			crc_table = new int[256];
			for (int n = 0; n < 256; n++) {
				c = n;
				for (int k = 8; --k >= 0; )
					if ((c & 1) != 0)
						c = 0xedb88320 ^ (c >>> 1);
					else
						c = c >>> 1;
				crc_table[n] = c;
			}
		}
		int crc = 0;
		// Standard CRC-32 with reflected polynomial 0xedb88320 and initial and final XOR of all
		// ones, the same CRC that PNG chunks use.
		c = crc ^ 0xffffffff;

		while (--len >= 0) {
			c = crc_table[(c ^ buf[offset++]) & 0xff] ^ (c >>> 8);
		}
		c ^= 0xffffffff;
		// Masks to 32 bits so the result is never negative.
		return c & 0xffffffffL;
	}

	/****************************************
	 * Change the palette of a PNG.
	 *
	 * @param data		Bytes of the PNG
	 * @param colors	Two dimensional array that has the con configuration of the conversiones two positions of the index of reference, the following way 3 red, green and blue.
	 * @return	   		Returns true if the change was made correctly.
	 ****************************************/
	public static boolean changePNGPalette(byte[] data, short[][] colors) {
		// Walks PNG chunks after the 8-byte signature: each chunk is a 4-byte big-endian length, a
		// 4-byte type, the data, then a 4-byte CRC over type and data. Only the first PLTE chunk
		// is changed; returns false if none is found.
		int j = 8, l, seg;
		// cabecera PNG de 8 bytes
		while (j < data.length) {
			l = ((data[j] & 0xff) << 24) + ((data[j + 1] & 0xff) << 16) + ((data[j + 2] & 0xff) << 8) + (data[j + 3] & 0xff);

			if (data[j + 4] == 80 && data[j + 5] == 76 && data[j + 6] == 84 && data[j + 7] == 69) {
				// bytes 80 76 84 69 ->  PLTE
				seg = j + 8;
				for (int i = 0; i < colors.length; i++) {
					// Palette entries are 3 bytes (RGB) each, so index 5 starts at seg + 15.
					int indice = (seg + colors[i][0] * 3);
					data[indice] = (byte) (colors[i][1] & 0xff);
					data[indice + 1] = (byte) (colors[i][2] & 0xff);
					data[indice + 2] = (byte) (colors[i][3] & 0xff);
				}

				// The CRC must be recomputed over type plus data, or decoders reject the changed
				// chunk.
				long crc = getCRC32(data, j + 4, l + 4); // type & chunkdata

				int lpos = j + 8 + l;
				data[lpos] = (byte) ((crc & 0xff000000L) >> 24);
				data[lpos + 1] = (byte) ((crc & 0xff0000L) >> 16);
				data[lpos + 2] = (byte) ((crc & 0xff00L) >> 8);
				data[lpos + 3] = (byte) (crc & 0xffL);
				// se escribe en los ultimos 4 bytes del chunk el crc
				return true;
			}
			// Skips length, type, data and CRC; for an IHDR chunk with l = 13, j advances by 25.
			j += 8 + l + 4;
		}
		return false;
	}

	/****************************************
	 * Change the palette of a PNG.
	 *
	 * @param data		Bytes of the PNG
	 * @param colors	Int array with one entry per color: the highest byte is the palette index, followed by red, green and blue.
	 * @return	   		Returns true if the change was made correctly.
	 * @see changePNGPalette (byte[], short [] []);
	 ****************************************/
	public static boolean changePNGPalette(byte[] data, int[] colors) {
		short[][] _colors = new short[colors.length][4];
		for (int i = 0; i < colors.length; i++) {
			int n = colors[i];
			// Unpacks 0xIIRRGGBB, so 0x02FF8000 sets index 2 to red 255, green 128, blue 0.
			_colors[i][0] = (short) ((n >> 24) & 0xff);
			_colors[i][1] = (short) ((n >> 16) & 0xff);
			_colors[i][2] = (short) ((n >> 8) & 0xff);
			_colors[i][3] = (short) (n & 0xff);
		}
		return changePNGPalette(data, _colors);
	}

	/****************************************
	 * Tests whether two rectangles intersect.
	 *
	 * @param Rect1 int[4], Rectangle to test (coordinates x1, y1, x2, y2)
	 * @param Rect2 int[4], Rectangle to test (coordinates x1, y1, x2, y2)
	 * @return	   	This method returns true if intersect or false.
	 ****************************************/
	public static boolean intersectRect(int[] rect1, int[] rect2) {
		if(rect1 == null || rect2 == null){
			return false;
		}
		// Edges are inclusive: rectangles that only touch still intersect.
		return (rect2[3] >= rect1[1] && rect2[1] <= rect1[3] && rect2[2] >= rect1[0] && rect2[0] <= rect1[2]);
	}

	/****************************************
	 * Method that receives two rectangles and return possible rectangles that exist in rec1 when Subtracting rec2 it.
	 *
	 * @param rec1 int[4], Rectangle to test (coordinates x1, y1, x2, y2)
	 * @param rec2 int[4], Rectangle to test (coordinates x1, y1, x2, y2)
	 * @return	   	This method returns a vector with rectangles that remain.
	 ****************************************/
	public static Vector cutRect(int[] rec1, int[] rec2) {
		Vector vRecs = new Vector(2, 2);

		// rec1 = {x1, y1, x2, y2}, rec2 = {x1, y1, x2, y2}
		if(rec1 == null){
		}else if(rec1 != null && rec2 == null){
			vRecs.addElement(rec1);
		}
		else if(rec1[2] <= rec2[0] || rec1[3] <= rec2[1] || rec1[0] >= rec2[2] || rec1[1] >= rec2[3]){
			// sin interseccion, son la misma
			vRecs.addElement(rec1);
		} else {
			int l, t, r, b;
			// Cuts off the right and left strips first at full height, then the top and bottom
			// strips over the narrowed width, so the pieces never overlap. rec1 itself is shrunk
			// to the overlap; {0,0,10,10} minus {5,5,20,20} gives {0,0,5,10} and {5,0,10,5},
			// leaving rec1 as {5,5,10,10}.
			if(rec1[2] > rec2[2]){
			
				l = rec2[2];
				t = rec1[1];
				r = rec1[2];
				b = rec1[3];
				
				rec1[2] = rec2[2];
				vRecs.addElement(new int[] { l, t, r, b });
			}
			if(rec1[0] < rec2[0]) {
				l = rec1[0];
				t = rec1[1];
				r = rec2[0];
				b = rec1[3];
				  
				rec1[0] = rec2[0];
				vRecs.addElement(new int[] { l, t, r, b });
			}
			if(rec1[1] < rec2[1]) {
				l = rec1[0];
				t = rec1[1];
				r = rec1[2];
				b = rec2[1];
				  
				rec1[1] = rec2[1];
				vRecs.addElement(new int[] { l, t, r, b });
			}
			if(rec1[3] > rec2[3]) {
				l = rec1[0];
				t = rec2[3];
				r = rec1[2];
				b = rec1[3];
				  
				rec1[3] = rec2[3];
				vRecs.addElement(new int[] { l, t, r, b });
			}
		}
		
		return vRecs;
	}
	
	/****************************************
	 * Calculates the square root of a number
	 ****************************************/
	public static int sqrt (int valor){
		int sol1 = 0, sol2;

		if (valor < 0) return 0; 	//no se calcula
		sol2 = valor / 2 + valor % 2;
		// Newton iteration; stops when the square is within 1 of valor or the estimate repeats.
		// The result can be one above the floor: 8 gives 3.
		while (Math.abs(sol2*sol2 - valor) > 1  &&  sol2 != sol1) {
			sol1 = sol2;
			sol2 = (valor/sol1 + sol1) /2;
		}

		return sol2;
	}
	
	/******************************************
	 * Draws a straight line with the given width.
	 *******************************************/
	public static void drawLine(ICanvas g, int x1, int y1, int x2, int y2, int color, int width) {
		int i;
		g.setColor(color);
		
		// caso vertical
		if(x1==x2){ // no se usa drawLine, lo dibujo con un rect
			// Axis-aligned lines are filled as a rectangle centred on the line by width>>1.
			if(y1<y2) g.fillRect(x1 - (width>>1), y1, width, y2 - y1);
			else g.fillRect(		x2 - (width>>1), y2, width, y1 - y2);
		}else if(y1 == y2){ // caso horizontal
			if(x1<x2) g.fillRect(x1, y1 - (width >> 1), x2 - x1, width);
			else g.fillRect(x2, y2 - (width >> 1), x1 - x2, width);
		}
		// caso no vertical
		else if(Math.abs(y1 - y2) > Math.abs(x1-x2)){
			// Steep lines are thickened with parallel one-pixel lines shifted along x, shallow
			// ones along y; width 3 uses offsets -1, 0 and 1.
			for(i =0; i < width; i++){ // mas vertical que horizontal
				g.drawLine( x1- (width >> 1)+i, y1, x2- (width >> 1)+i, y2);
			}
		}else{ // menos vertical que horizontal
			for(i =0; i <width; i++){
				g.drawLine( x1, y1 - (width >> 1)+i, x2, y2- (width >> 1)+i);
			}
		}
	}

	
 private static final int	CHARACTER_ENTER	= 63;
}
