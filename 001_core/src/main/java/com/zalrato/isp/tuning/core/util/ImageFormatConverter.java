/*
 * Converts raw camera frames for display. The YUV routines write packed RGB24, three bytes per
 * pixel, into an output array the caller must size to 3*width*height. rgb24ToPixel packs that
 * RGB24 into int pixels, and convertToByte turns a RAW10, RAW12 or RAW16 file into an 8-bit
 * grayscale PGM image. YUV2RGB picks the routine from a format name. Every converter clamps each
 * channel to 0..255 before narrowing it to a byte, and returns without writing when the input is
 * null.
 */
package com.zalrato.isp.tuning.core.util;

import cn.hutool.core.io.IoUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * YUV convert to RGB image
 *
 */
public class ImageFormatConverter {

	/**
	 * Converts one frame of the named YUV format, spelled as PreviewDialog.getFormat returns it,
	 * to RGB24. Returns false, converting nothing, for any other format.
	 */
	public static boolean YUV2RGB(String format, byte[] input, int width, int height,
			byte[] output) {
		// Format names must match exactly, including case and spacing.
		switch (format) {
		case "YUV420 Semi-Planar":
			YUV420SP2RGB(input, width, height, output);
			return true;
		case "YUV422 Interleaved":
			YUV422I2RGB(input, width, height, output);
			return true;
		case "YUV422 Semi-Planar":
			NV162RGB(input, width, height, output);
			return true;
		case "YUV444 Planer":
			YUV444P2RGB(input, width, height, output);
			return true;
		case "YUV444 Interleaved":
			YUV444I2RGB(input, width, height, output);
			return true;
		default:
			return false;
		}
	}

	// 把颜色空间为YUV444(Planars)的数据转为RGB24指定的数据
	public static void YUV444P2RGB(byte[] input, int width, int height,
			byte[] output) {
		if (input == null) {
			return;
		}

		int j = 0, i = 0;
		int R = 0, G = 0, B = 0, Y = 0, U = 0, V = 0;
		for (j = 0; j < height; j++) {
			for (i = 0; i < width; i++) {
				// Three full-size planes of width*height bytes each, in the order Y, U, V. Example
				// for a 4x2 frame: pixel (1,1) reads Y at 5, U at 13 and V at 21.
				Y = input[j * width + i] & 0xff;
				U = input[j * width + i + width * height] & 0xff;
				V = input[j * width + i + width * height * 2] & 0xff;

				R = Y + 1 * (V - 128);
				G = Y - (int) (0.698001f * (U - 128) + 0.337633f * (V - 128));
				B = Y + 1 * (U - 128);

				// Clamping before the byte cast matters: an unclamped 260 would wrap to 4.
				R = R > 255 ? 255 : (R < 0 ? 0 : R);
				G = G > 255 ? 255 : (G < 0 ? 0 : G);
				B = B > 255 ? 255 : (B < 0 ? 0 : B);

				// 颜色空间为RGB888(Packed)的数据排列顺序如下所示
				/* RGBRGBRGB... */
				output[(j * width + i) * 3 + 0] = (byte) R;
				output[(j * width + i) * 3 + 1] = (byte) G;
				output[(j * width + i) * 3 + 2] = (byte) B;
			}
		}
	}

	public static void YUV444I2RGB(byte[] input, int width, int height,
			byte[] output) {
		if (input == null) {
			return;
		}

		int j = 0, i = 0;
		int R = 0, G = 0, B = 0, Y = 0, U = 0, V = 0;
		int yuv_index = 0;
		int rgb_index = 0;
		for (j = 0; j < height; j++) {
			for (i = 0; i < width; i++) {
				// Pixels are stored as consecutive Y, U, V triples, so the input needs
				// 3*width*height bytes.
				Y = input[yuv_index++] & 0xff;
				U = input[yuv_index++] & 0xff;
				V = input[yuv_index++] & 0xff;

				R = Y + 1 * (V - 128);
				G = Y - (int) (0.698001f * (U - 128) + 0.337633f * (V - 128));
				B = Y + 1 * (U - 128);

				R = R > 255 ? 255 : (R < 0 ? 0 : R);
				G = G > 255 ? 255 : (G < 0 ? 0 : G);
				B = B > 255 ? 255 : (B < 0 ? 0 : B);

				// 颜色空间为RGB888(Packed)的数据排列顺序如下所示
				/* RGBRGBRGB... */
				output[rgb_index++] = (byte) R;
				output[rgb_index++] = (byte) G;
				output[rgb_index++] = (byte) B;
			}
		}
	}

	// 把颜色空间为YUV422的数据转为RGB24指定的数据
	public static void YUV422I2RGB(byte[] input, int width, int height,
			byte[] output) {
		if (input == null) {
			return;
		}
		// Reads a planar layout: width*height Y bytes, then a U plane and a V plane of
		// width*height/2 bytes each. Pixel i shares chroma with its neighbour through i/2, counted
		// over the whole frame, not per row. Example for a 4x2 frame: pixel 5 reads U at 10 and V
		// at 14.
		int nv_start = width * height;
		int i = 0, j = 0;
		int R = 0, G = 0, B = 0, Y = 0, U = 0, V = 0;
		for (i = 0; i < (width * height); i++) {
			Y = input[i] & 0xff;
			U = input[nv_start + i / 2] & 0xff;
			V = input[nv_start + nv_start / 2 + i / 2] & 0xff;
			R = Y + 1 * (V - 128);
			G = Y - (int) (0.344136 * (U - 128) + 0.714136 * (V - 128));
			B = Y + 1 * (U - 128);

			R = R > 255 ? 255 : (R < 0 ? 0 : R);
			G = G > 255 ? 255 : (G < 0 ? 0 : G);
			B = B > 255 ? 255 : (B < 0 ? 0 : B);

			// 颜色空间为RGB888(Packed)的数据排列顺序如下所示
			/* RGBRGBRGB... */
			output[(j++)] = (byte) R;
			output[(j++)] = (byte) G;
			output[(j++)] = (byte) B;
		}
	}

	// 把颜色空间为YUV422的数据转为RGB24指定的数据
	public static void YUV422P2RGB(byte[] input, int width, int height,
			byte[] output) {
		if (input == null) {
			return;
		}
		int nv_start = width * height;
		int i = 0, j = 0;
		int R = 0, G = 0, B = 0, Y = 0, U = 0, V = 0;
		for (i = 0; i < (width * height); i++) {
			Y = input[i] & 0xff;
			// Same layout as YUV422I2RGB, except the first chroma plane is read as V and the
			// second as U.
			V = input[nv_start + i / 2] & 0xff;
			U = input[nv_start + nv_start / 2 + i / 2] & 0xff;
			R = Y + 1 * (V - 128);
			G = Y - (int) (0.344136 * (U - 128) + 0.714136 * (V - 128));
			B = Y + 1 * (U - 128);

			R = R > 255 ? 255 : (R < 0 ? 0 : R);
			G = G > 255 ? 255 : (G < 0 ? 0 : G);
			B = B > 255 ? 255 : (B < 0 ? 0 : B);

			// 颜色空间为RGB888(Packed)的数据排列顺序如下所示
			/* RGBRGBRGB... */
			output[(j++)] = (byte) R;
			output[(j++)] = (byte) G;
			output[(j++)] = (byte) B;
		}
	}

	// 把颜色空间为NV16的数据转为RGB24指定的数据
	public static void NV162RGB(byte[] input, int width, int height,
			byte[] output) {
		if (input == null) {
			return;
		}

		int i = 0, j = 0;
		int R = 0, G = 0, B = 0, Y = 0, U = 0, V = 0;
		int k_y = 0;
		int k_index = 0;
		int k_rgb = 0;
		int nv_start = width * height;
		for (i = 0; i < height; i++) {
			for (j = 0; j < width; j++) {
				// Chroma follows the Y plane as interleaved U,V pairs, width bytes per row, with
				// one pair for every two horizontal pixels. Example with width 4: pixel (row 1,
				// column 3) has k_index 3 and reads U at nv_start+6 and V at nv_start+7.
				k_index = (i * width / 2 + j / 2);

				Y = input[k_y++] & 0xff;
				U = input[nv_start + k_index * 2] & 0xff;
				V = input[nv_start + k_index * 2 + 1] & 0xff;

				// 定点系数, 结果右移8位
				R = Y + ((360 * (V - 128)) >> 8);
				G = Y - ((184 * (V - 128) + 88 * (U - 128)) >> 8);
				B = Y + ((455 * (U - 128)) >> 8);

				R = R > 255 ? 255 : (R < 0 ? 0 : R);
				G = G > 255 ? 255 : (G < 0 ? 0 : G);
				B = B > 255 ? 255 : (B < 0 ? 0 : B);

				// 颜色空间为RGB888(Packed)的数据排列顺序如下所示
				/* RGBRGBRGB... */
				output[k_rgb++] = (byte) R;
				output[k_rgb++] = (byte) G;
				output[k_rgb++] = (byte) B;
			}
		}
	}

	// 把颜色空间为NV12(PlannarPlusPacked)的数据转为RGB24指定的数据
	public static void YUV420SP2RGB(byte[] input, int width, int height,
			byte[] output) {
		if (input == null) {
			return;
		}

		int j = 0, i = 0;
		int R = 0, G = 0, B = 0, Y = 0, U = 0, V = 0;
		int indexU = 0, indexV = 0;
		for (j = 0; j < height; j++) {
			for (i = 0; i < width; i++) {
				Y = input[j * width + i] & 0xff;
				// NV12 layout: each chroma row holds U,V pairs and covers two image rows, and i -
				// i%2 picks the even start of the pair. Example for a 4x4 frame: pixel (3,3) reads
				// U at 22 and V at 23.
				indexU = width * height + (j / 2 * width) + (i - ((i % 2)));
				indexV = width * height + (j / 2 * width) + (i - ((i % 2))) + 1;
				U = input[indexU] & 0xff;
				V = input[indexV] & 0xff;

				R = Y + 1 * (V - 128);
				G = Y - (int) (0.698001 * (U - 128) + (0.337633 * (V - 128)));
				B = Y + 1 * (U - 128);

				R = R > 255 ? 255 : (R < 0 ? 0 : R);
				G = G > 255 ? 255 : (G < 0 ? 0 : G);
				B = B > 255 ? 255 : (B < 0 ? 0 : B);

				// 颜色空间为RGB888(Packed)的数据排列顺序如下所示
				/* RGBRGBRGB... */
				output[(j * width + i) * 3 + 0] = (byte) R;
				output[(j * width + i) * 3 + 1] = (byte) G;
				output[(j * width + i) * 3 + 2] = (byte) B;

			}
		}
	}

	// 把颜色空间为YUV420P(Planar)的数据转为RGB24指定的数据
	public static void YUV420P2RGB(byte[] input, int width, int height,
			byte[] output) {
		if (input == null) {
			return;
		}
		// I420 layout: a U plane of width*height/4 bytes follows Y, then a V plane of the same
		// size, and each chroma sample covers a 2x2 block. Example for a 4x4 frame: U starts at 16
		// and V at 20.
		int index_U = width * height;
		int index_V = width * height + width * height / 4;

		int j = 0, i = 0;
		int R = 0, G = 0, B = 0, Y = 0, U = 0, V = 0;
		for (j = 0; j < height; j++) {
			for (i = 0; i < width; i++) {
				Y = input[j * width + i] & 0xff;

				U = input[index_U + j / 2 * (width / 2) + i / 2] & 0xff;
				V = input[index_V + j / 2 * (width / 2) + i / 2] & 0xff;

				R = Y + 1 * (V - 128);
				G = Y - (int) (0.344136 * (U - 128) + (0.714136 * (V - 128)));
				B = Y + 1 * (U - 128);

				R = R > 255 ? 255 : (R < 0 ? 0 : R);
				G = G > 255 ? 255 : (G < 0 ? 0 : G);
				B = B > 255 ? 255 : (B < 0 ? 0 : B);

				// 颜色空间为RGB888(Packed)的数据排列顺序如下所示
				/* RGBRGBRGB... */
				output[(j * width + i) * 3 + 0] = (byte) R;
				output[(j * width + i) * 3 + 1] = (byte) G;
				output[(j * width + i) * 3 + 2] = (byte) B;
			}
		}
	}

	// 把RGB24格式转为int像素
	public static int[] rgb24ToPixel(byte[] rgb24, int width, int height) {
		int pix[] = new int[rgb24.length / 3];

		int r, g, b;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int idx = width * i + j;
				int rgbIdx = idx * 3;
				r = rgb24[rgbIdx];
				g = rgb24[rgbIdx + 1];
				b = rgb24[rgbIdx + 2];

				// Bytes are signed, so each shifted channel is masked back to its 8 bits; a red
				// byte of -1 gives 0xFF0000. The result is 0x00RRGGBB with a zero top byte.
				int color = ((0xFF & b) & 0xFF) | ((0xFF00 & g << 8) & 0xFF00)
						| ((0xFF0000 & r << 16) & 0xFF0000);
				pix[idx] = color;
			}
		}

		return pix;
	}

	public static byte[] joinByteArray(byte[] byte1, byte[] byte2) {
		// Allocates a new buffer of the combined length and copies both arrays into it in order.
		return ByteBuffer.allocate(byte1.length + byte2.length).put(byte1)
				.put(byte2).array();
	}
	
	/**
	 * Builds a binary PGM (P5) image from a raw file. The bit depth comes only from a RAW10, RAW12
	 * or RAW16 tag in the file name, checked in that order. Each input pixel takes two bytes.
	 */
	public static byte[] convertToByte(String fileName, int width, int height)
	{
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(fileName));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		int size = width * height * 2;
		// When the name has none of the three tags, these gray bytes stay zero.
		byte[] raw8Data = new byte[width* height];
		
		if (fileName.indexOf("RAW10") >= 0) {
			byte[] raw10Data;
			DataInputStream dis = new DataInputStream(is);
			// Reads the whole file, then copies 2*width*height bytes from its tail backward,
			// ending at its second-to-last byte, so any leading header bytes are skipped.
			int len = (int) (new File(fileName)).length();
			byte[] bytes = new byte[len];
			try {
				dis.readFully(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			raw10Data = new byte[width * height * 2];
			len = len - 2;
			for (int k = size - 1; k >= 0; k--) {
				raw10Data[k] = bytes[len--];
			}
			int[] pixels = new int[(size) / 2];

			int x = 0;
			for (int k = 0; x < (size) / 2; x++, k += 2) {
				int b0 = Byte.toUnsignedInt(raw10Data[k]);
				int b1 = Byte.toUnsignedInt(raw10Data[k + 1]);
				// Pairs are big-endian: the low 2 bits of the first byte become bits 8-9, and the
				// second byte supplies the low 8 bits. So bytes 0x03,0xFF give 1023.
				pixels[x] = ((b0 & 0x03) << 8) | b1;
			}
			int min = Arrays.stream(pixels).min().getAsInt();
			int max = Arrays.stream(pixels).max().getAsInt();

			// Stretches the observed min..max range onto 0..255 with rounding. Example with min 0
			// and max 1023: scale is 0.25, so 1023 becomes 256.25, clamped to 255, and 2 becomes
			// 1. A flat frame gives scale 256 and all zeros.
			double scale = 256.0/(max - min + 1);
			for (int k = 0; k < (size) / 2; k++) {
				int value = pixels[k] & 0xffff;
				value = value - min;
				if (value < 0) value = 0;
				value = (int) ((value * scale) + 0.5);
				if (value > 255) value = 255;
				raw8Data[k] = (byte) value;
			}
		}else if (fileName.indexOf("RAW12") >= 0) {
			byte[] raw12Data;
			DataInputStream dis = new DataInputStream(is);
			int len = (int) (new File(fileName)).length();
			byte[] bytes = new byte[len];
			try {
				dis.readFully(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			raw12Data = new byte[width * height * 2];
			len = len - 2;
			for (int k = size - 1; k >= 0; k--) {
				raw12Data[k] = bytes[len--];
			}
			int[] pixels = new int[(size) / 2];

			int x = 0;
			for (int k = 0; x < (size) / 2; x++, k += 2) {
				int b0 = Byte.toUnsignedInt(raw12Data[k]);
				int b1 = Byte.toUnsignedInt(raw12Data[k + 1]);
				// Same as the RAW10 branch, except four high bits are kept, so values reach 4095.
				pixels[x] = ((b0 & 0x0f) << 8) | b1;
			}
			int min = Arrays.stream(pixels).min().getAsInt();
			int max = Arrays.stream(pixels).max().getAsInt();

			double scale = 256.0/(max - min + 1);
			for (int k = 0; k < (size) / 2; k++) {
				int value = pixels[k] & 0xffff;
				value = value - min;
				if (value < 0) value = 0;
				value = (int) ((value * scale) + 0.5);
				if (value > 255) value = 255;
				raw8Data[k] = (byte) value;
			}
		}else if (fileName.indexOf("RAW16") >= 0) {
			byte[] bytes = new byte[size];
			int count = 0;
			int read = 0;
			// Reads until size bytes are in, the file ends or a read fails.
			while (count < size && read >= 0) {
				try {
					read = is.read(bytes, count, size - count);
					count += Math.max(read, 0);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			int[] pixels = new int[(size) / 2];
			int grayData;

			int x = 0;
			for (int k = 0; x < (size) / 2; x++, k += 2) {
				int b0 = Byte.toUnsignedInt(bytes[k]);
				int b1 = Byte.toUnsignedInt(bytes[k + 1]);
				// 16-bit samples are big-endian and scaled to 8 bits by integer division: 65535
				// maps to 255 and 32768 to 127.
				pixels[x] = (b0 << 8) | b1;

				// 转换
				grayData = ((pixels[x] & 0xffff) * 255 / 65535) & 0xff;
				// 灰度存在数组
				raw8Data[x] = (byte) grayData;
			}
		}
		IoUtil.close(is);
		

		// The header is "P5\n<width> <height>\n255\n", followed by the width*height gray bytes.
		byte[] magic = joinByteArray("P5".getBytes(), "\n".getBytes());
		byte[] wid = joinByteArray(joinByteArray(magic, Integer.toString(width).getBytes()), " ".getBytes());
		byte[] he = joinByteArray(joinByteArray(wid, Integer.toString(height).getBytes()), "\n".getBytes());
		byte[] maxVal = joinByteArray(joinByteArray(he, Integer.toString(255).getBytes()), "\n".getBytes());
		return joinByteArray(maxVal, raw8Data);
	}

}
