/*
 * Counts how many bytes a string, or a range of its chars, would take as UTF-8 without encoding
 * it. The whole-string overload delegates to the ranged one. The ranged one checks its arguments
 * and walks the chars once, sizing each by its value and treating a high-low surrogate pair as one
 * four-byte code point.
 */
package com.norvaren.shaded.okio;

public final class Utf8 {
   private Utf8() {
   }

   public static long size(String string) {
      return size(string, 0, string.length());
   }

   /**
    * Rejects a null string and any range that is reversed or outside 0..length; an empty range
    * (begin == end) returns 0.
    */
   public static long size(String string, int beginIndex, int endIndex) {
      if (string == null) {
         throw new IllegalArgumentException("string == null");
      } else if (beginIndex < 0) {
         throw new IllegalArgumentException("beginIndex < 0: " + beginIndex);
      } else if (endIndex < beginIndex) {
         throw new IllegalArgumentException("endIndex < beginIndex: " + endIndex + " < " + beginIndex);
      } else if (endIndex > string.length()) {
         throw new IllegalArgumentException("endIndex > string.length: " + endIndex + " > " + string.length());
      } else {
         long result = 0L;

         // The index is advanced by hand: ordinary chars step by one at the bottom, while the
         // surrogate branches step themselves and continue. Example: "aé€" gives 1 + 2 + 3 = 6.
         for (int index = beginIndex; index < endIndex; ) {
            char c = string.charAt(index);
            if (c < 128) {
               result++;
            } else {
               long byteCount;
               if (c < 2048) {
                  byteCount = 2L;
               } else {
                  if (c >= '\ud800' && c <= '\udfff') {
                     int nextIndex = index + 1;
                     // A high surrogate at the end of the range reads 0 as its partner, so it
                     // falls to the lone-surrogate case.
                     char low = nextIndex < endIndex ? string.charAt(nextIndex) : 0;
                     if (c <= '\udbff' && low >= '\udc00' && low <= '\udfff') {
                        // Valid surrogate pair: one 4-byte code point.
                        result += 4L;
                        index += 2;
                        continue;
                     }

                     // Lone surrogate is encoded as a single replacement byte.
                     result++;
                     index = nextIndex;
                     continue;
                  }

                  byteCount = 3L;
               }

               result += byteCount;
            }

            index++;
         }

         return result;
      }
   }
}
