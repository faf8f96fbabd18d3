/*
 * Converts between primitive byte arrays and boxed byte lists. It also renders bytes as uppercase
 * hexadecimal, optionally split into space-separated groups and optionally cut off at the first
 * zero byte.
 */
package com.ralvatra.optical.extension.util;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Objects;

public final class ArrayUtils {

  private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

  @NonNull
  public static ArrayList<Byte> toArrayList(@NonNull byte[] input) {
    Objects.requireNonNull(input);
    // Presized to the input length so adding each byte never grows the list.
    ArrayList<Byte> output = new ArrayList<>(input.length);
    for (byte b : input) {
      output.add(b);
    }

    return output;
  }

  @NonNull
  public static byte[] toByteArray(@NonNull ArrayList<Byte> input) {
    Objects.requireNonNull(input);
    byte[] output = new byte[input.size()];
    int idx = 0;
    for (byte b : input) {
      output[idx] = b;
      ++idx;
    }

    return output;
  }

  @NonNull
  public static String toHexString(@NonNull byte[] input) {
    return toHexString(input, 1);
  }

  @NonNull
  public static String toHexString(@NonNull byte[] input, int bundleSize) {
    Objects.requireNonNull(input);

    if (bundleSize < 0) {
      throw new IllegalArgumentException("bundleSize should not less than 0");
    }

    // Capacity is two characters per byte plus one separator per full group, so 5 bytes with
    // bundleSize 2 reserve 10 + 2 = 12 characters; a bundleSize of 0 means no grouping at all.
    final int separatorNum = bundleSize == 0 ? 0 : (input.length / bundleSize);
    StringBuilder sb = new StringBuilder(input.length * 2 + separatorNum);
    for (int idx = 0; idx < input.length; ++idx) {
      // Masking turns a negative byte such as -1 into 255, which keeps both table indexes within
      // 0..15.
      int value = input[idx] & 0xFF;
      sb.append(HEX_UPPER[value >>> 4]);
      sb.append(HEX_UPPER[value & 0x0F]);
      // A space follows every bundleSize-th byte: {0x0A, 0xFF, 0x01} with bundleSize 2 gives "0AFF
      // 01".
      if (bundleSize != 0 && ((idx + 1) % bundleSize == 0)) {
        sb.append(' ');
      }
    }

    // Trimming drops the space left after the last byte when the length is a multiple of
    // bundleSize, so {0x12, 0x34} with bundleSize 1 gives "12 34".
    return sb.toString().trim();
  }

  @NonNull
  public static String toHexString(
      @NonNull byte[] input, int bundleSize, boolean stopAtZero) {
    Objects.requireNonNull(input);

    if (bundleSize < 0) {
      throw new IllegalArgumentException("bundleSize should not less than 0");
    }

    final int separatorNum = bundleSize == 0 ? 0 : (input.length / bundleSize);
    StringBuilder sb = new StringBuilder(input.length * 2 + separatorNum);
    for (int idx = 0; idx < input.length; ++idx) {
      int value = input[idx] & 0xFF;
      // Output ends at the first zero byte when requested
      if (value == 0 && stopAtZero) {
        break;
      }

      sb.append(HEX_UPPER[value >>> 4]);
      sb.append(HEX_UPPER[value & 0x0F]);
      if (bundleSize != 0 && ((idx + 1) % bundleSize == 0)) {
        sb.append(' ');
      }
    }

    return sb.toString().trim();
  }
}
