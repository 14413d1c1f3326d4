/*
 * Holds two kinds of static integer tables: int fields holding small positions from 0 up to 73,
 * and int arrays holding lists of large integer codes. Nothing here computes or reads a value.
 * Each field and array gets its value from its initializer when the class is initialized, and
 * callers then read it through the class name. Every member is public, static and not final, so
 * all callers in one class loader share the same state and see any later reassignment or array
 * write. An index only makes sense with the array its numbering belongs to, because the same code
 * sits at different positions in different arrays.
 */
package app.core;

/**
 * The class is final, so it cannot be subclassed. It declares no constructor, so Java supplies a
 * public no-argument one, but an instance carries no state because every member is static. No
 * field is a constant variable, since none is final, so a read is not inlined into the caller at
 * compile time. Each access reads the current value, and the first access triggers class
 * initialization, which runs every initializer below in textual order.
 */
public final class ResourceIds3 {
  /**
   * The suffix-0 fields rise by one per letter, from indexA0 = 13 through indexY0 = 37, but the
   * run has a gap: indexZ0 is 39, not 38. Later suffix-0 fields start over, and indexLl0 and
   * indexLo0 are both 0. Read each value from its own field instead of deriving it from a
   * neighbour. Adding 1 to indexY0 gives 38, and no suffix-0 field in this class holds 38.
   */
  public static int indexA0 = 13;
  /**
   * The suffix-1 fields rise by one from indexA1 = 14 to indexJ1 = 23, then restart. Four
   * different suffix-1 fields equal 0: indexL1, indexLf1, indexLi1 and indexLm1. A suffix-1 value
   * therefore does not identify a single field, and code that switches on these values cannot tell
   * such fields apart.
   */
  public static int indexA1 = 14;
  /**
   * The suffix-3 fields run 3 through 9 for letters A to G, then restart at indexJ3 = 0. The value
   * 3 appears again in indexM3, indexLl3 and indexLp3. indexO3 is 6 rather than the 5 the
   * neighbouring run would suggest, so stepping from indexN3 = 4 by one gives a value no suffix-3
   * field holds.
   */
  public static int indexA3 = 3;
  /**
   * The suffix-6 fields from indexA6 = 26 to indexZ6 = 51 have no gaps: 26 letters, 26 + 25 = 51.
   * The count joins two other runs. indexLa6 through indexLz6 hold 0 through 25, ending just below
   * 26. indexLa7 = 52 then continues one past indexZ6. Together the three runs cover 0 to 61
   * without a hole, up to indexLj7.
   */
  public static int indexA6 = 26;
  public static int indexB0 = 14;
  public static int indexB1 = 15;
  public static int indexB3 = 4;
  public static int indexB6 = 27;
  public static int indexC0 = 15;
  public static int indexC1 = 16;
  public static int indexC3 = 5;
  public static int indexC6 = 28;
  public static int indexD0 = 16;
  public static int indexD1 = 17;
  public static int indexD3 = 6;
  public static int indexD6 = 29;
  public static int indexE0 = 17;
  public static int indexE1 = 18;
  public static int indexE3 = 7;
  public static int indexE6 = 30;
  public static int indexF0 = 18;
  public static int indexF1 = 19;
  /**
   * The suffix-2 fields form two runs that both start at 0. indexF2 through indexL2 hold 0 to 6.
   * indexN2 through indexZ2 hold 0 to 12, and there is no indexM2. indexF2 and indexN2 are both 0,
   * and indexL2 and indexT2 are both 6. Equal values here are normal, so don't use a suffix-2
   * value to identify its field.
   */
  public static int indexF2 = 0;
  public static int indexF3 = 8;
  public static int indexF6 = 31;
  public static int indexG0 = 19;
  public static int indexG1 = 20;
  public static int indexG2 = 1;
  public static int indexG3 = 9;
  /**
   * indexG5, indexK5 and indexY5 all hold 0. The run that starts at indexK5 climbs by one to
   * indexU5 = 10, then jumps to indexV5 = 12 and indexW5 = 14. The values 11 and 13 appear nowhere
   * among the fields from K5 through W5.
   */
  public static int indexG5 = 0;
  public static int indexG6 = 32;
  public static int indexH0 = 20;
  public static int indexH1 = 21;
  public static int indexH2 = 2;
  public static int indexH6 = 33;
  public static int indexI0 = 21;
  public static int indexI1 = 22;
  public static int indexI2 = 3;
  public static int indexI6 = 34;
  public static int indexJ0 = 22;
  public static int indexJ1 = 23;
  public static int indexJ2 = 4;
  public static int indexJ3 = 0;
  public static int indexJ6 = 35;
  /**
   * The fields with no digit suffix form a run from indexK = 0 to indexZ = 15, one per letter. The
   * same values come back later: indexLl = 0 through indexLt = 8, and indexLw = 0 through indexLy
   * = 2. As a result, indexK, indexLl and indexLw all equal 0.
   */
  public static int indexK = 0;
  public static int indexK0 = 23;
  public static int indexK2 = 5;
  public static int indexK3 = 1;
  /**
   * The suffix-4 values are short runs that restart at 0 several times. indexK4, indexO4, indexR4,
   * indexV4, indexLd4, indexLh4 and indexLm4 are all 0. Between them the values climb briefly, for
   * example indexV4 = 0 to indexZ4 = 4, then indexLa4 = 1 after a 0-valued field only a few
   * letters earlier.
   */
  public static int indexK4 = 0;
  public static int indexK5 = 0;
  public static int indexK6 = 36;
  public static int indexL = 1;
  public static int indexL0 = 24;
  public static int indexL1 = 0;
  public static int indexL2 = 6;
  public static int indexL3 = 2;
  public static int indexL5 = 1;
  public static int indexL6 = 37;
  public static int indexM = 2;
  public static int indexM0 = 25;
  public static int indexM1 = 1;
  public static int indexM3 = 3;
  public static int indexM5 = 2;
  public static int indexM6 = 38;
  public static int indexN = 3;
  public static int indexN0 = 26;
  public static int indexN2 = 0;
  public static int indexN3 = 4;
  public static int indexN5 = 3;
  public static int indexN6 = 39;
  public static int indexO = 4;
  public static int indexO0 = 27;
  public static int indexO2 = 1;
  /**
   * indexO3 is 6 while indexN3 is 4, so no field in this J3 run holds 5. indexP3 = 7 through
   * indexS3 = 10 then continue by one from here.
   */
  public static int indexO3 = 6;
  public static int indexO4 = 0;
  public static int indexO5 = 4;
  public static int indexO6 = 40;
  public static int indexP = 5;
  public static int indexP0 = 28;
  public static int indexP2 = 2;
  public static int indexP3 = 7;
  public static int indexP5 = 5;
  public static int indexP6 = 41;
  public static int indexQ = 6;
  public static int indexQ0 = 29;
  public static int indexQ2 = 3;
  public static int indexQ3 = 8;
  public static int indexQ5 = 6;
  public static int indexQ6 = 42;
  public static int indexR = 7;
  public static int indexR0 = 30;
  public static int indexR2 = 4;
  public static int indexR3 = 9;
  public static int indexR4 = 0;
  public static int indexR5 = 7;
  public static int indexR6 = 43;
  public static int indexS = 8;
  public static int indexS0 = 31;
  public static int indexS2 = 5;
  public static int indexS3 = 10;
  public static int indexS5 = 8;
  public static int indexS6 = 44;
  public static int indexT = 9;
  public static int indexT0 = 32;
  public static int indexT2 = 6;
  public static int indexT5 = 9;
  public static int indexT6 = 45;
  public static int indexU = 10;
  public static int indexU0 = 33;
  public static int indexU2 = 7;
  public static int indexU5 = 10;
  public static int indexU6 = 46;
  public static int indexV = 11;
  public static int indexV0 = 34;
  public static int indexV2 = 8;
  public static int indexV4 = 0;
  /**
   * Worked case for the gap in the suffix-5 run: indexU5 is 10, this field is 12 and indexW5 is
   * 14. A loop that assumes consecutive values from indexK5 = 0 would put indexV5 at 11 and
   * indexW5 at 12, which is wrong on both counts.
   */
  public static int indexV5 = 12;
  public static int indexV6 = 47;
  public static int indexW = 12;
  public static int indexW0 = 35;
  public static int indexW2 = 9;
  public static int indexW3 = 0;
  public static int indexW4 = 1;
  public static int indexW5 = 14;
  public static int indexW6 = 48;
  public static int indexX = 13;
  public static int indexX0 = 36;
  public static int indexX2 = 10;
  public static int indexX3 = 1;
  public static int indexX4 = 2;
  public static int indexX6 = 49;
  public static int indexY = 14;
  public static int indexY0 = 37;
  public static int indexY2 = 11;
  public static int indexY4 = 3;
  public static int indexY5 = 0;
  public static int indexY6 = 50;
  public static int indexZ = 15;
  /**
   * indexZ0 is 39 although indexY0 is 37. The value 40 that would come next appears as indexLa1,
   * and indexLb1 is 41, so the A0 to Z0 count goes on under the La and Lb letters with suffix 1,
   * not suffix 0.
   */
  public static int indexZ0 = 39;
  public static int indexZ2 = 12;
  public static int indexZ3 = 0;
  public static int indexZ4 = 4;
  public static int indexZ6 = 51;
  /**
   * indexLa0 through indexLf0 hold 16 to 21, which repeats values already used by indexD0 through
   * indexI0. After indexLf0 = 21 comes indexLg0 = 23, so no field in this run holds 22.
   */
  public static int indexLa0 = 16;
  public static int indexLa1 = 40;
  public static int indexLa2 = 0;
  public static int indexLa3 = 13;
  public static int indexLa4 = 1;
  public static int indexLa5 = 5;
  public static int indexLa6 = 0;
  /**
   * indexLa7 = 52 picks up where indexZ6 = 51 ends. Suffix-7 values then rise by one through
   * indexLj7 = 61, jump to indexLk7 = 64, rise again to indexLt7 = 73, and restart at indexLv7 =
   * 0.
   */
  public static int indexLa7 = 52;
  public static int indexLb0 = 17;
  public static int indexLb1 = 41;
  public static int indexLb2 = 1;
  public static int indexLb3 = 14;
  public static int indexLb5 = 6;
  public static int indexLb6 = 1;
  public static int indexLb7 = 53;
  public static int indexLc0 = 18;
  public static int indexLc3 = 15;
  public static int indexLc5 = 7;
  public static int indexLc6 = 2;
  public static int indexLc7 = 54;
  public static int indexLd0 = 19;
  public static int indexLd3 = 16;
  public static int indexLd4 = 0;
  public static int indexLd5 = 8;
  public static int indexLd6 = 3;
  public static int indexLd7 = 55;
  public static int indexLe0 = 20;
  public static int indexLe2 = 0;
  /**
   * The suffix-3 run for the L letters goes indexLa3 = 13 through indexLd3 = 16, then jumps to
   * indexLe3 = 19. Afterwards indexLi3 restarts at 0, so indexLi3 and indexJ3 are both 0.
   */
  public static int indexLe3 = 19;
  public static int indexLe4 = 1;
  public static int indexLe5 = 9;
  public static int indexLe6 = 4;
  public static int indexLe7 = 56;
  public static int indexLf0 = 21;
  public static int indexLf1 = 0;
  public static int indexLf3 = 20;
  public static int indexLf4 = 2;
  public static int indexLf6 = 5;
  public static int indexLf7 = 57;
  public static int indexLg0 = 23;
  public static int indexLg1 = 1;
  public static int indexLg3 = 21;
  public static int indexLg6 = 6;
  public static int indexLg7 = 58;
  public static int indexLh4 = 0;
  public static int indexLh5 = 2;
  public static int indexLh6 = 7;
  public static int indexLh7 = 59;
  public static int indexLi1 = 0;
  public static int indexLi3 = 0;
  public static int indexLi4 = 1;
  public static int indexLi5 = 3;
  public static int indexLi6 = 8;
  public static int indexLi7 = 60;
  public static int indexLj1 = 1;
  public static int indexLj2 = 0;
  public static int indexLj3 = 1;
  public static int indexLj4 = 2;
  public static int indexLj5 = 4;
  public static int indexLj6 = 9;
  public static int indexLj7 = 61;
  public static int indexLk1 = 2;
  public static int indexLk2 = 1;
  public static int indexLk3 = 2;
  public static int indexLk5 = 5;
  public static int indexLk6 = 10;
  /**
   * The suffix-7 count skips 62 and 63 here: indexLj7 is 61 and this field is 64. Values above 61
   * are therefore one of 64 to 73, held by indexLk7 through indexLt7.
   */
  public static int indexLk7 = 64;
  /**
   * The second unsuffixed run, indexLl = 0 through indexLt = 8, reuses the values of indexK
   * through indexS. indexLl and indexK are equal, so which of the two fields is read decides
   * nothing about the value.
   */
  public static int indexLl = 0;
  public static int indexLl0 = 0;
  public static int indexLl2 = 2;
  public static int indexLl3 = 3;
  public static int indexLl5 = 6;
  public static int indexLl6 = 11;
  public static int indexLl7 = 65;
  public static int indexLm = 1;
  public static int indexLm1 = 0;
  public static int indexLm4 = 0;
  public static int indexLm6 = 12;
  public static int indexLm7 = 66;
  public static int indexLn = 2;
  public static int indexLn1 = 1;
  public static int indexLn3 = 1;
  public static int indexLn4 = 1;
  public static int indexLn6 = 13;
  public static int indexLn7 = 67;
  public static int indexLo = 3;
  public static int indexLo0 = 0;
  public static int indexLo1 = 2;
  public static int indexLo3 = 2;
  public static int indexLo4 = 2;
  public static int indexLo6 = 14;
  public static int indexLo7 = 68;
  public static int indexLp = 4;
  public static int indexLp0 = 1;
  public static int indexLp1 = 3;
  public static int indexLp3 = 3;
  public static int indexLp4 = 3;
  public static int indexLp5 = 0;
  public static int indexLp6 = 15;
  public static int indexLp7 = 69;
  public static int indexLq = 5;
  /**
   * indexLp0 is 1 and this field is 3, so no L-letter suffix-0 field holds 2. From here indexLr0 =
   * 4 up to indexLz0 = 12 rise by one per letter.
   */
  public static int indexLq0 = 3;
  public static int indexLq1 = 4;
  public static int indexLq3 = 4;
  public static int indexLq4 = 4;
  public static int indexLq5 = 1;
  public static int indexLq6 = 16;
  public static int indexLq7 = 70;
  public static int indexLr = 6;
  public static int indexLr0 = 4;
  public static int indexLr1 = 5;
  public static int indexLr3 = 5;
  public static int indexLr5 = 2;
  public static int indexLr6 = 17;
  public static int indexLr7 = 71;
  public static int indexLs = 7;
  public static int indexLs0 = 5;
  public static int indexLs1 = 6;
  public static int indexLs3 = 7;
  public static int indexLs5 = 3;
  public static int indexLs6 = 18;
  public static int indexLs7 = 72;
  public static int indexLt = 8;
  public static int indexLt0 = 6;
  public static int indexLt1 = 7;
  public static int indexLt3 = 8;
  public static int indexLt5 = 4;
  public static int indexLt6 = 19;
  /**
   * At 73, this is the largest index value in the class. Using it needs an array with at least 74
   * entries. Only six arrays here are that long: attrsGroupBigE (127), attrsGroupBigP1 (124),
   * attrsGroupBigS1 (122), attrsGroupBigQ1 (115), attrsGroupX2 (76) and attrsGroupBigZ5 (74). With
   * any other array, such as attrsGroupA (29 entries), the access throws
   * ArrayIndexOutOfBoundsException.
   */
  public static int indexLt7 = 73;
  public static int indexLu0 = 7;
  public static int indexLu1 = 8;
  public static int indexLu3 = 9;
  public static int indexLu5 = 5;
  public static int indexLu6 = 20;
  public static int indexLv0 = 8;
  public static int indexLv1 = 9;
  public static int indexLv3 = 10;
  public static int indexLv5 = 6;
  public static int indexLv6 = 21;
  /**
   * The suffix-7 run restarts here: indexLv7, indexLw7 and indexLx7 hold 0, 1 and 2. Since indexLu
   * has no suffix-7 field, the restart comes right after indexLt7 = 73.
   */
  public static int indexLv7 = 0;
  /**
   * indexLw, indexLx and indexLy start a third unsuffixed run at 0, 1 and 2. Each of those values
   * is already held by indexK to indexM and by indexLl to indexLn.
   */
  public static int indexLw = 0;
  public static int indexLw0 = 9;
  public static int indexLw1 = 10;
  public static int indexLw5 = 7;
  public static int indexLw6 = 22;
  public static int indexLw7 = 1;
  public static int indexLx = 1;
  public static int indexLx0 = 10;
  public static int indexLx1 = 11;
  public static int indexLx3 = 0;
  public static int indexLx5 = 8;
  public static int indexLx6 = 23;
  public static int indexLx7 = 2;
  public static int indexLy = 2;
  public static int indexLy0 = 11;
  public static int indexLy1 = 12;
  public static int indexLy3 = 1;
  public static int indexLy5 = 9;
  public static int indexLy6 = 24;
  public static int indexLz0 = 12;
  public static int indexLz1 = 13;
  public static int indexLz3 = 2;
  /**
   * indexLz6 = 25 closes the La6 to Lz6 run, which holds 0 to 25 one per letter. It ends right
   * below indexA6 = 26. After this point the class defines only arrays.
   */
  public static int indexLz6 = 25;

  /**
   * This array holds 29 entries in ascending order, so valid indices are 0 to 28. The code
   * 2130903468 sits at index 12 here, but at index 0 in attrsGroupBigX1 and index 2 in
   * attrsGroupBigB4. That is why a position read from one array cannot be reused for another. Each
   * array initializer creates its own array object during class initialization.
   */
  public static int[] attrsGroupA = new int[] {
    2130903119, 
    2130903126, 
    2130903127, 
    2130903366, 
    2130903367, 
    2130903368, 
    2130903369, 
    2130903370, 
    2130903371, 
    2130903412, 
    2130903435, 
    2130903436, 
    2130903468, 
    2130903592, 
    2130903600, 
    2130903606, 
    2130903607, 
    2130903611, 
    2130903630, 
    2130903652, 
    2130903778, 
    2130903911, 
    2130903968, 
    2130903976, 
    2130903977, 
    2130904105, 
    2130904109, 
    2130904243, 
    2130904257
  };
  /**
   * This array has a single entry, 16842931, so only index 0 is valid. For example, indexA0 = 13
   * used here would throw. The same code is also the first entry of attrsGroupBigU1, attrsGroupZ2
   * and attrsGroupBigD4.
   */
  public static int[] attrsGroupB = new int[] {
    16842931
  };
  public static int[] attrsGroupC = new int[] {
    16843071
  };
  /**
   * A zero-length array: a for-each loop over it runs zero times and any index, even 0, throws. It
   * is a separate object from attrsEmptyZ, so comparing the two with == gives false even though
   * both are empty.
   */
  public static int[] attrsEmpty = new int[] {
    
  };
  /**
   * Five of these six codes also appear in attrsGroupA, but at different positions. For example,
   * 2130904257 is index 5 here and index 28 there. Only 2130903281 is absent from attrsGroupA.
   */
  public static int[] attrsGroupE = new int[] {
    2130903119, 
    2130903126, 
    2130903281, 
    2130903592, 
    2130904109, 
    2130904257
  };
  public static int[] attrsGroupF = new int[] {
    2130903497, 
    2130903636
  };
  public static int[] attrsGroupG = new int[] {
    16842994, 
    2130903194, 
    2130903197, 
    2130903767, 
    2130903768, 
    2130903906, 
    2130904044, 
    2130904052
  };
  /**
   * These six codes are the same, in the same order, as attrsGroupBigB5, but the two are separate
   * array objects. A write into one does not change the other, and == between them is false;
   * Arrays.equals would report them equal.
   */
  public static int[] attrsGroupH = new int[] {
    16843036, 
    16843156, 
    16843157, 
    16843158, 
    16843532, 
    16843533
  };
  /**
   * The second entry, 16843161, is also the first entry of attrsGroupJ and the only entry of
   * attrsGroupBigC5. Each array has its own copy of the value, so changing one leaves the others
   * as they are.
   */
  public static int[] attrsGroupI = new int[] {
    16842960, 
    16843161
  };
  public static int[] attrsGroupJ = new int[] {
    16843161, 
    16843849, 
    16843850, 
    16843851
  };
  /**
   * Its three smaller codes (168...) come before its six larger ones (2130...), and the whole
   * array is in ascending order. Valid indices are 0 to 8.
   */
  public static int[] attrsGroupK = new int[] {
    16842964, 
    16843919, 
    16844096, 
    2130903468, 
    2130903498, 
    2130903756, 
    2130903757, 
    2130903758, 
    2130904095
  };
  public static int[] attrsGroupU = new int[] {
    2130904086, 
    2130904087, 
    2130904091, 
    2130904092
  };
  public static int[] attrsGroupV = new int[] {
    2130903752, 
    2130903753, 
    2130903754
  };
  /**
   * Another zero-length array, separate from attrsEmpty. Code that reads element 0 without
   * checking length throws here as well.
   */
  public static int[] attrsEmptyZ = new int[] {
    
  };
  public static int[] attrsGroupBigA = new int[] {
    16843033, 
    2130904074, 
    2130904240, 
    2130904241
  };
  public static int[] attrsGroupBigB = new int[] {
    16843074, 
    2130904234, 
    2130904235, 
    2130904236
  };
  public static int[] attrsGroupBigC = new int[] {
    16842804, 
    16843117, 
    16843118, 
    16843119, 
    16843120, 
    16843666, 
    16843667
  };
  public static int[] attrsGroupBigD = new int[] {
    16842804, 
    2130903112, 
    2130903113, 
    2130903114, 
    2130903115, 
    2130903116, 
    2130903448, 
    2130903449, 
    2130903450, 
    2130903451, 
    2130903453, 
    2130903454, 
    2130903455, 
    2130903456, 
    2130903472, 
    2130903532, 
    2130903568, 
    2130903578, 
    2130903680, 
    2130903760, 
    2130904152, 
    2130904207
  };
  /**
   * At 127 entries, the longest array in the class, valid at indices 0 to 126. Every index field
   * value, the largest being indexLt7 = 73, fits within it. It starts with two smaller codes,
   * 16842839 and 16842926, followed by 125 larger codes in ascending order.
   */
  public static int[] attrsGroupBigE = new int[] {
    16842839, 
    16842926, 
    2130903043, 
    2130903044, 
    2130903045, 
    2130903046, 
    2130903047, 
    2130903048, 
    2130903049, 
    2130903050, 
    2130903051, 
    2130903052, 
    2130903053, 
    2130903054, 
    2130903055, 
    2130903057, 
    2130903058, 
    2130903059, 
    2130903060, 
    2130903061, 
    2130903062, 
    2130903063, 
    2130903064, 
    2130903065, 
    2130903066, 
    2130903067, 
    2130903068, 
    2130903069, 
    2130903070, 
    2130903071, 
    2130903072, 
    2130903073, 
    2130903074, 
    2130903075, 
    2130903081, 
    2130903087, 
    2130903088, 
    2130903089, 
    2130903090, 
    2130903110, 
    2130903167, 
    2130903186, 
    2130903187, 
    2130903188, 
    2130903189, 
    2130903190, 
    2130903199, 
    2130903200, 
    2130903227, 
    2130903238, 
    2130903294, 
    2130903295, 
    2130903296, 
    2130903298, 
    2130903299, 
    2130903300, 
    2130903301, 
    2130903326, 
    2130903328, 
    2130903350, 
    2130903381, 
    2130903432, 
    2130903433, 
    2130903434, 
    2130903438, 
    2130903443, 
    2130903461, 
    2130903462, 
    2130903465, 
    2130903466, 
    2130903467, 
    2130903606, 
    2130903624, 
    2130903763, 
    2130903764, 
    2130903765, 
    2130903766, 
    2130903769, 
    2130903770, 
    2130903771, 
    2130903772, 
    2130903773, 
    2130903774, 
    2130903775, 
    2130903776, 
    2130903777, 
    2130903939, 
    2130903940, 
    2130903941, 
    2130903967, 
    2130903969, 
    2130903984, 
    2130903986, 
    2130903987, 
    2130903988, 
    2130904015, 
    2130904018, 
    2130904019, 
    2130904020, 
    2130904062, 
    2130904063, 
    2130904116, 
    2130904175, 
    2130904177, 
    2130904178, 
    2130904179, 
    2130904181, 
    2130904182, 
    2130904183, 
    2130904184, 
    2130904195, 
    2130904196, 
    2130904260, 
    2130904261, 
    2130904263, 
    2130904264, 
    2130904301, 
    2130904315, 
    2130904316, 
    2130904317, 
    2130904318, 
    2130904319, 
    2130904320, 
    2130904321, 
    2130904322, 
    2130904323, 
    2130904324
  };
  public static int[] attrsGroupBigF = new int[] {
    2130903108, 
    2130903120, 
    2130903130, 
    2130903131, 
    2130903132, 
    2130903133, 
    2130903134, 
    2130903136, 
    2130903137, 
    2130903138, 
    2130903139, 
    2130903140, 
    2130903141, 
    2130903142, 
    2130903143, 
    2130903144, 
    2130903145, 
    2130903146, 
    2130903608, 
    2130903609, 
    2130903679, 
    2130903836, 
    2130903840, 
    2130903918, 
    2130903920, 
    2130904299, 
    2130904300
  };
  public static int[] attrsGroupBigG = new int[] {
    16843065, 
    2130903597, 
    2130903631, 
    2130903850, 
    2130904037, 
    2130904039, 
    2130904272, 
    2130904275, 
    2130904280
  };
  public static int[] attrsGroupBigH = new int[] {
    2130903086, 
    2130903128, 
    2130903468, 
    2130903516, 
    2130903517, 
    2130903518, 
    2130903519, 
    2130903520, 
    2130903521, 
    2130903522, 
    2130903601, 
    2130903845, 
    2130903910, 
    2130903931, 
    2130903933, 
    2130903934, 
    2130903998
  };
  public static int[] attrsGroupBigI = new int[] {
    16843072, 
    2130903356, 
    2130903646, 
    2130904024, 
    2130904032
  };
  /**
   * Its first five entries match those of attrsGroupG5: 16843039, 16843040, 16843840, 2130903128,
   * 2130903153. The two arrays differ from index 5 on, where this one holds 2130903154 and
   * attrsGroupG5 holds 2130903383.
   */
  public static int[] attrsGroupBigJ = new int[] {
    16843039, 
    16843040, 
    16843840, 
    2130903128, 
    2130903153, 
    2130903154, 
    2130903155, 
    2130903156, 
    2130903157, 
    2130903159, 
    2130903160, 
    2130903161, 
    2130903162, 
    2130903585, 
    2130903783, 
    2130903784, 
    2130903785, 
    2130903931, 
    2130903933, 
    2130903934, 
    2130903938, 
    2130904024, 
    2130904032, 
    2130904036
  };
  public static int[] attrsGroupH0 = new int[] {
    2130903091
  };
  public static int[] attrsGroupI0 = new int[] {
    2130903983, 
    2130904035
  };
  /**
   * Entries 2130903372, 2130903373, 2130903375, 2130903376 and 2130903378 also appear in
   * attrsGroupF5. That array also holds 2130903374 and 2130903377, so the shared codes sit at
   * different positions in each.
   */
  public static int[] attrsGroupJ0 = new int[] {
    16843071, 
    16843072, 
    2130903203, 
    2130903204, 
    2130903205, 
    2130903207, 
    2130903208, 
    2130903209, 
    2130903372, 
    2130903373, 
    2130903375, 
    2130903376, 
    2130903378
  };
  public static int[] attrsGroupK0 = new int[] {
    2130903211, 
    2130903212, 
    2130903213, 
    2130903214, 
    2130903215, 
    2130903216, 
    2130903217, 
    2130903218, 
    2130903219, 
    2130903220, 
    2130903221
  };
  public static int[] attrsGroupM0 = new int[] {
    16843016, 
    2130903224, 
    2130903225, 
    2130903226
  };
  /**
   * 42 entries: seven smaller codes, then 35 larger ones in ascending order. The pair 2130904024
   * and 2130904032 appears here at indices 37 and 38. The same adjacent pair appears in many other
   * arrays and is the whole of attrsGroupBigY3.
   */
  public static int[] attrsGroupN0 = new int[] {
    16842804, 
    16842901, 
    16842904, 
    16842923, 
    16843039, 
    16843087, 
    16843237, 
    2130903230, 
    2130903231, 
    2130903235, 
    2130903236, 
    2130903239, 
    2130903240, 
    2130903241, 
    2130903243, 
    2130903244, 
    2130903245, 
    2130903246, 
    2130903247, 
    2130903248, 
    2130903249, 
    2130903254, 
    2130903255, 
    2130903256, 
    2130903258, 
    2130903274, 
    2130903275, 
    2130903276, 
    2130903277, 
    2130903278, 
    2130903279, 
    2130903280, 
    2130903484, 
    2130903598, 
    2130903612, 
    2130903616, 
    2130904001, 
    2130904024, 
    2130904032, 
    2130904041, 
    2130904197, 
    2130904212
  };
  public static int[] attrsGroupC1 = new int[] {
    2130903229, 
    2130903250, 
    2130903251, 
    2130903252, 
    2130904021, 
    2130904053, 
    2130904054
  };
  public static int[] attrsGroupD1 = new int[] {
    2130903632, 
    2130903634, 
    2130903635
  };
  public static int[] attrsGroupE1 = new int[] {
    2130903270, 
    2130903273
  };
  public static int[] attrsGroupH1 = new int[] {
    2130903271, 
    2130903814, 
    2130904022
  };
  /**
   * 24 entries, so valid indices are 0 to 23. This length is reached by indexJ1 = 23 but not by
   * indexLa1 = 40.
   */
  public static int[] attrsGroupL1 = new int[] {
    2130903285, 
    2130903286, 
    2130903287, 
    2130903379, 
    2130903500, 
    2130903501, 
    2130903502, 
    2130903503, 
    2130903504, 
    2130903505, 
    2130903506, 
    2130903507, 
    2130903515, 
    2130903580, 
    2130903839, 
    2130904009, 
    2130904011, 
    2130904096, 
    2130904243, 
    2130904245, 
    2130904246, 
    2130904253, 
    2130904256, 
    2130904259
  };
  public static int[] attrsGroupBigK1 = new int[] {
    2130903690, 
    2130903691
  };
  public static int[] attrsGroupBigN1 = new int[] {
    16843173, 
    16843551, 
    16844359, 
    2130903092, 
    2130903675
  };
  public static int[] attrsGroupBigO1 = new int[] {
    16843015, 
    2130903191, 
    2130903201, 
    2130903202
  };
  /**
   * 124 entries in ascending order. The first 27 are smaller codes and the larger codes begin at
   * index 27 with 2130903096. Counting on, 2130903692 lands at index 55 here. In attrsGroupBigS1
   * it lands at index 59, because that array has four extra entries before it.
   */
  public static int[] attrsGroupBigP1 = new int[] {
    16842948, 
    16842960, 
    16842972, 
    16842996, 
    16842997, 
    16842999, 
    16843000, 
    16843001, 
    16843002, 
    16843039, 
    16843040, 
    16843071, 
    16843072, 
    16843551, 
    16843552, 
    16843553, 
    16843554, 
    16843555, 
    16843556, 
    16843557, 
    16843558, 
    16843559, 
    16843560, 
    16843701, 
    16843702, 
    16843770, 
    16843840, 
    2130903096, 
    2130903099, 
    2130903148, 
    2130903149, 
    2130903150, 
    2130903223, 
    2130903361, 
    2130903362, 
    2130903447, 
    2130903548, 
    2130903549, 
    2130903550, 
    2130903551, 
    2130903552, 
    2130903553, 
    2130903554, 
    2130903555, 
    2130903556, 
    2130903557, 
    2130903558, 
    2130903559, 
    2130903560, 
    2130903562, 
    2130903563, 
    2130903564, 
    2130903565, 
    2130903566, 
    2130903588, 
    2130903692, 
    2130903693, 
    2130903694, 
    2130903695, 
    2130903696, 
    2130903697, 
    2130903698, 
    2130903699, 
    2130903700, 
    2130903701, 
    2130903702, 
    2130903703, 
    2130903704, 
    2130903705, 
    2130903706, 
    2130903707, 
    2130903708, 
    2130903709, 
    2130903710, 
    2130903711, 
    2130903712, 
    2130903713, 
    2130903714, 
    2130903715, 
    2130903716, 
    2130903717, 
    2130903718, 
    2130903719, 
    2130903720, 
    2130903721, 
    2130903722, 
    2130903723, 
    2130903724, 
    2130903725, 
    2130903726, 
    2130903727, 
    2130903728, 
    2130903729, 
    2130903730, 
    2130903731, 
    2130903732, 
    2130903733, 
    2130903734, 
    2130903735, 
    2130903736, 
    2130903737, 
    2130903739, 
    2130903740, 
    2130903741, 
    2130903742, 
    2130903743, 
    2130903744, 
    2130903745, 
    2130903746, 
    2130903747, 
    2130903750, 
    2130903755, 
    2130903900, 
    2130903901, 
    2130903947, 
    2130903954, 
    2130903960, 
    2130903978, 
    2130903979, 
    2130903980, 
    2130904283, 
    2130904285, 
    2130904287, 
    2130904306
  };
  /**
   * 115 entries sharing long stretches with attrsGroupBigP1, from 2130903548 onward. Entries that
   * appear only here, such as 2130903262 to 2130903266 and 2130903684, move the shared codes to
   * different positions.
   */
  public static int[] attrsGroupBigQ1 = new int[] {
    16842948, 
    16842965, 
    16842966, 
    16842967, 
    16842968, 
    16842969, 
    16842972, 
    16842996, 
    16842997, 
    16842998, 
    16842999, 
    16843000, 
    16843001, 
    16843002, 
    16843039, 
    16843040, 
    16843071, 
    16843072, 
    16843699, 
    16843700, 
    16843701, 
    16843702, 
    16843840, 
    16844091, 
    16844092, 
    2130903148, 
    2130903149, 
    2130903150, 
    2130903223, 
    2130903262, 
    2130903263, 
    2130903264, 
    2130903265, 
    2130903266, 
    2130903358, 
    2130903361, 
    2130903362, 
    2130903548, 
    2130903549, 
    2130903550, 
    2130903551, 
    2130903552, 
    2130903553, 
    2130903554, 
    2130903555, 
    2130903556, 
    2130903557, 
    2130903558, 
    2130903559, 
    2130903560, 
    2130903562, 
    2130903563, 
    2130903564, 
    2130903565, 
    2130903566, 
    2130903588, 
    2130903684, 
    2130903692, 
    2130903693, 
    2130903694, 
    2130903695, 
    2130903696, 
    2130903697, 
    2130903698, 
    2130903699, 
    2130903700, 
    2130903701, 
    2130903702, 
    2130903703, 
    2130903704, 
    2130903705, 
    2130903706, 
    2130903707, 
    2130903708, 
    2130903709, 
    2130903710, 
    2130903711, 
    2130903712, 
    2130903713, 
    2130903714, 
    2130903715, 
    2130903716, 
    2130903717, 
    2130903718, 
    2130903719, 
    2130903720, 
    2130903721, 
    2130903722, 
    2130903723, 
    2130903724, 
    2130903725, 
    2130903726, 
    2130903727, 
    2130903728, 
    2130903729, 
    2130903730, 
    2130903731, 
    2130903732, 
    2130903733, 
    2130903734, 
    2130903735, 
    2130903736, 
    2130903737, 
    2130903739, 
    2130903740, 
    2130903741, 
    2130903742, 
    2130903743, 
    2130903744, 
    2130903745, 
    2130903746, 
    2130903747, 
    2130903750, 
    2130903751, 
    2130903755
  };
  public static int[] attrsGroupBigR1 = new int[] {
    2130903364, 
    2130903959
  };
  /**
   * 122 entries. It has 29 smaller codes, two more than attrsGroupBigP1 (16843189 and 16843190),
   * and adds 2130903357 and 2130903430. These extras push 2130903692 to index 59 here. The long
   * run after it lacks 2130903710 and 2130903733, which attrsGroupBigP1 holds.
   */
  public static int[] attrsGroupBigS1 = new int[] {
    16842948, 
    16842960, 
    16842972, 
    16842996, 
    16842997, 
    16842999, 
    16843000, 
    16843001, 
    16843002, 
    16843039, 
    16843040, 
    16843071, 
    16843072, 
    16843189, 
    16843190, 
    16843551, 
    16843552, 
    16843553, 
    16843554, 
    16843555, 
    16843556, 
    16843557, 
    16843558, 
    16843559, 
    16843560, 
    16843701, 
    16843702, 
    16843770, 
    16843840, 
    2130903096, 
    2130903099, 
    2130903148, 
    2130903149, 
    2130903150, 
    2130903223, 
    2130903357, 
    2130903361, 
    2130903362, 
    2130903430, 
    2130903447, 
    2130903548, 
    2130903549, 
    2130903550, 
    2130903551, 
    2130903552, 
    2130903553, 
    2130903554, 
    2130903555, 
    2130903556, 
    2130903557, 
    2130903558, 
    2130903559, 
    2130903560, 
    2130903562, 
    2130903563, 
    2130903564, 
    2130903565, 
    2130903566, 
    2130903588, 
    2130903692, 
    2130903693, 
    2130903694, 
    2130903695, 
    2130903696, 
    2130903697, 
    2130903698, 
    2130903699, 
    2130903700, 
    2130903701, 
    2130903702, 
    2130903703, 
    2130903704, 
    2130903705, 
    2130903706, 
    2130903707, 
    2130903708, 
    2130903709, 
    2130903711, 
    2130903712, 
    2130903713, 
    2130903714, 
    2130903715, 
    2130903716, 
    2130903717, 
    2130903718, 
    2130903719, 
    2130903720, 
    2130903721, 
    2130903722, 
    2130903723, 
    2130903724, 
    2130903725, 
    2130903726, 
    2130903727, 
    2130903728, 
    2130903729, 
    2130903730, 
    2130903731, 
    2130903732, 
    2130903734, 
    2130903735, 
    2130903736, 
    2130903737, 
    2130903739, 
    2130903740, 
    2130903741, 
    2130903742, 
    2130903743, 
    2130903744, 
    2130903745, 
    2130903746, 
    2130903747, 
    2130903750, 
    2130903755, 
    2130903900, 
    2130903901, 
    2130903947, 
    2130903954, 
    2130903960, 
    2130903980, 
    2130904285, 
    2130904287
  };
  public static int[] attrsGroupBigT1 = new int[] {
    2130903674, 
    2130904094
  };
  public static int[] attrsGroupBigU1 = new int[] {
    16842931, 
    2130903687, 
    2130903688, 
    2130903689, 
    2130903738, 
    2130903748, 
    2130903749
  };
  public static int[] attrsGroupBigV1 = new int[] {
    2130903107, 
    2130903406, 
    2130903407, 
    2130903408, 
    2130903409, 
    2130903410, 
    2130903411, 
    2130903413, 
    2130903414, 
    2130903415, 
    2130903847
  };
  public static int[] attrsGroupBigW1 = new int[] {
    2130903105, 
    2130903106, 
    2130903147, 
    2130903293, 
    2130903452, 
    2130903584, 
    2130904061, 
    2130904218
  };
  public static int[] attrsGroupBigX1 = new int[] {
    2130903468
  };
  public static int[] attrsGroupBigY1 = new int[] {
    2130903284, 
    2130903468, 
    2130903508, 
    2130903509, 
    2130903598, 
    2130904041, 
    2130904045
  };
  public static int[] attrsGroupBigZ1 = new int[] {
    2130903151, 
    2130903152
  };
  public static int[] attrsGroupC2 = new int[] {
    16842766, 
    2130903128, 
    2130903129, 
    2130903166, 
    2130903468, 
    2130903484, 
    2130903523, 
    2130903524, 
    2130903598, 
    2130903610, 
    2130903838, 
    2130903974, 
    2130904001, 
    2130904024, 
    2130904032, 
    2130904041, 
    2130904295
  };
  public static int[] attrsGroupD2 = new int[] {
    2130903151
  };
  public static int[] attrsGroupF2 = new int[] {
    2130903663, 
    2130903761
  };
  public static int[] attrsGroupG2 = new int[] {
    2130903569, 
    2130903570, 
    2130903571, 
    2130903572, 
    2130903573, 
    2130903574, 
    2130903575, 
    2130903576
  };
  public static int[] attrsGroupH2 = new int[] {
    16844082, 
    16844083, 
    16844095, 
    16844143, 
    16844144, 
    2130903567, 
    2130903577, 
    2130903578, 
    2130903579, 
    2130904292
  };
  public static int[] attrsGroupI2 = new int[] {
    16843017, 
    16843264, 
    2130903582
  };
  /**
   * attrsGroupN2 equals this array with its middle entry, 16842960, removed. As a result, 16842961
   * is at index 2 here and at index 1 in attrsGroupN2.
   */
  public static int[] attrsGroupM2 = new int[] {
    16842755, 
    16842960, 
    16842961
  };
  public static int[] attrsGroupN2 = new int[] {
    16842755, 
    16842961
  };
  public static int[] attrsGroupO2 = new int[] {
    16843165, 
    16843166, 
    16843169, 
    16843170, 
    16843171, 
    16843172, 
    16843265, 
    16843275, 
    16844048, 
    16844049, 
    16844050, 
    16844051
  };
  public static int[] attrsGroupP2 = new int[] {
    16843173, 
    16844052
  };
  public static int[] attrsGroupQ2 = new int[] {
    2130903094, 
    2130903163, 
    2130903185, 
    2130903380, 
    2130903401, 
    2130903625, 
    2130903626, 
    2130903627, 
    2130903628, 
    2130903929, 
    2130904003, 
    2130904004, 
    2130904006, 
    2130904308
  };
  public static int[] attrsGroupR2 = new int[] {
    2130903783, 
    2130903784, 
    2130903785, 
    2130903931, 
    2130903933, 
    2130903934, 
    2130903936, 
    2130903938
  };
  public static int[] attrsGroupS2 = new int[] {
    16843551, 
    16843552, 
    16843553, 
    16843554, 
    16843555, 
    16843556, 
    16843557, 
    16843558, 
    16843559, 
    16843560, 
    16843770, 
    16843840, 
    2130903405, 
    2130903583, 
    2130903900, 
    2130903902, 
    2130904283, 
    2130904285, 
    2130904287
  };
  /**
   * Both this array and attrsGroupV2 have 21 entries, and their first 16 are equal. From index 16
   * on, this one holds 2130904310 to 2130904314, while attrsGroupV2 holds 2130904309 to
   * 2130904313. The same index therefore reads a different code in each from 16 upward.
   */
  public static int[] attrsGroupT2 = new int[] {
    16843551, 
    16843554, 
    16843555, 
    16843556, 
    16843557, 
    16843558, 
    16843559, 
    16843560, 
    16843770, 
    16843840, 
    2130903405, 
    2130903583, 
    2130903900, 
    2130903902, 
    2130904285, 
    2130904287, 
    2130904310, 
    2130904311, 
    2130904312, 
    2130904313, 
    2130904314
  };
  public static int[] attrsGroupU2 = new int[] {
    2130903405, 
    2130903447, 
    2130903583, 
    2130903672, 
    2130903902, 
    2130903947, 
    2130903949, 
    2130903950, 
    2130903951, 
    2130903952, 
    2130904055, 
    2130904285
  };
  public static int[] attrsGroupV2 = new int[] {
    16843551, 
    16843554, 
    16843555, 
    16843556, 
    16843557, 
    16843558, 
    16843559, 
    16843560, 
    16843770, 
    16843840, 
    2130903405, 
    2130903583, 
    2130903900, 
    2130903902, 
    2130904285, 
    2130904287, 
    2130904309, 
    2130904310, 
    2130904311, 
    2130904312, 
    2130904313
  };
  public static int[] attrsGroupW2 = new int[] {
    2130903583, 
    2130903902, 
    2130903903, 
    2130903904, 
    2130903921, 
    2130903923, 
    2130903924, 
    2130904289, 
    2130904290, 
    2130904291, 
    2130904303, 
    2130904304, 
    2130904305
  };
  /**
   * 76 entries: nine smaller codes, then larger ones in ascending order. The stretch 2130903692 to
   * 2130903747 lacks 2130903726 and 2130903738, which attrsGroupBigP1 holds. Positions in that
   * stretch therefore drift between the two arrays.
   */
  public static int[] attrsGroupX2 = new int[] {
    16842948, 
    16842996, 
    16842997, 
    16842999, 
    16843000, 
    16843001, 
    16843002, 
    16843701, 
    16843702, 
    2130903148, 
    2130903149, 
    2130903150, 
    2130903223, 
    2130903361, 
    2130903362, 
    2130903588, 
    2130903692, 
    2130903693, 
    2130903694, 
    2130903695, 
    2130903696, 
    2130903697, 
    2130903698, 
    2130903699, 
    2130903700, 
    2130903701, 
    2130903702, 
    2130903703, 
    2130903704, 
    2130903705, 
    2130903706, 
    2130903707, 
    2130903708, 
    2130903709, 
    2130903710, 
    2130903711, 
    2130903712, 
    2130903713, 
    2130903714, 
    2130903715, 
    2130903716, 
    2130903717, 
    2130903718, 
    2130903719, 
    2130903720, 
    2130903721, 
    2130903722, 
    2130903723, 
    2130903724, 
    2130903725, 
    2130903727, 
    2130903728, 
    2130903729, 
    2130903730, 
    2130903731, 
    2130903732, 
    2130903733, 
    2130903734, 
    2130903735, 
    2130903736, 
    2130903737, 
    2130903739, 
    2130903740, 
    2130903741, 
    2130903742, 
    2130903743, 
    2130903744, 
    2130903745, 
    2130903746, 
    2130903747, 
    2130903750, 
    2130903755, 
    2130903837, 
    2130903842, 
    2130903849, 
    2130903853
  };
  public static int[] attrsGroupY2 = new int[] {
    16842927, 
    16842948, 
    16843046, 
    16843047, 
    16843048, 
    2130903436, 
    2130903441, 
    2130903843, 
    2130904040
  };
  public static int[] attrsGroupZ2 = new int[] {
    16842931, 
    16842996, 
    16842997, 
    16843137
  };
  public static int[] attrsGroupBigA2 = new int[] {
    2130903629, 
    2130903633
  };
  public static int[] attrsGroupBigB2 = new int[] {
    16843436, 
    16843437
  };
  public static int[] attrsGroupBigC2 = new int[] {
    2130903121, 
    2130903122, 
    2130903123, 
    2130903124, 
    2130903128
  };
  public static int[] attrsGroupBigD2 = new int[] {
    2130903786, 
    2130903787, 
    2130903788, 
    2130903789, 
    2130903790, 
    2130903791
  };
  public static int[] attrsGroupBigE2 = new int[] {
    16843296, 
    16843916, 
    2130903460, 
    2130904048, 
    2130904049, 
    2130904050, 
    2130904051
  };
  /**
   * 22 entries starting with six smaller codes. It ends with 2130904097, 2130904098 and
   * 2130904258, after the common pair 2130904024, 2130904032 at indices 17 and 18.
   */
  public static int[] attrsGroupBigM2 = new int[] {
    16842964, 
    16843191, 
    16843192, 
    16843193, 
    16843194, 
    16843237, 
    2130903128, 
    2130903129, 
    2130903389, 
    2130903468, 
    2130903611, 
    2130903613, 
    2130903614, 
    2130903615, 
    2130903617, 
    2130903618, 
    2130904001, 
    2130904024, 
    2130904032, 
    2130904097, 
    2130904098, 
    2130904258
  };
  public static int[] attrsGroupH3 = new int[] {
    16842766, 
    2130903228, 
    2130904021, 
    2130904054
  };
  public static int[] attrsGroupM3 = new int[] {
    16843277, 
    2130903128, 
    2130903418, 
    2130903419, 
    2130903420, 
    2130903421, 
    2130903916, 
    2130903985, 
    2130904325, 
    2130904326, 
    2130904327
  };
  public static int[] attrsGroupW3 = new int[] {
    16843191, 
    16843192, 
    16843193, 
    16843194, 
    2130903644, 
    2130903656, 
    2130903657, 
    2130903664, 
    2130903665, 
    2130903670
  };
  public static int[] attrsGroupBigH3 = new int[] {
    16843237, 
    2130903206, 
    2130903230, 
    2130903232, 
    2130903233, 
    2130903234, 
    2130903235, 
    2130904001, 
    2130904024, 
    2130904032, 
    2130904088, 
    2130904097, 
    2130904098
  };
  public static int[] attrsGroupBigI3 = new int[] {
    16843015, 
    2130903191, 
    2130903193, 
    2130903195, 
    2130903196, 
    2130903201, 
    2130903222, 
    2130903237, 
    2130903486, 
    2130903493, 
    2130904297
  };
  public static int[] attrsGroupBigT3 = new int[] {
    2130904089, 
    2130904090
  };
  public static int[] attrsGroupBigU3 = new int[] {
    2130903437, 
    2130903439, 
    2130903440, 
    2130903442, 
    2130903681
  };
  public static int[] attrsGroupBigV3 = new int[] {
    2130903201, 
    2130904297
  };
  /**
   * Holds only the pair 2130904024 and 2130904032, which appears adjacent, in this order, in
   * several larger arrays such as attrsGroupC2, attrsGroupBigM2 and attrsGroupBigD4.
   */
  public static int[] attrsGroupBigY3 = new int[] {
    2130904024, 
    2130904032
  };
  public static int[] attrsGroupB4 = new int[] {
    2130904221, 
    2130904222, 
    2130904223, 
    2130904224, 
    2130904276, 
    2130904277, 
    2130904278
  };
  /**
   * This array and attrsGroupG4 have three entries each and differ only at index 0: 16843958 here,
   * 16842804 there. Indices 1 and 2 read the same codes in both.
   */
  public static int[] attrsGroupC4 = new int[] {
    16843958, 
    16844159, 
    2130903760
  };
  public static int[] attrsGroupG4 = new int[] {
    16842804, 
    16844159, 
    2130903760
  };
  public static int[] attrsGroupK4 = new int[] {
    2130903128, 
    2130903272, 
    2130903673
  };
  public static int[] attrsGroupL4 = new int[] {
    2130903779, 
    2130903781, 
    2130903910, 
    2130904106, 
    2130904244
  };
  public static int[] attrsGroupR4 = new int[] {
    16842766, 
    16842960, 
    16843156, 
    16843230, 
    16843231, 
    16843232
  };
  public static int[] attrsGroupS4 = new int[] {
    16842754, 
    16842766, 
    16842960, 
    16843014, 
    16843156, 
    16843230, 
    16843231, 
    16843233, 
    16843234, 
    16843235, 
    16843236, 
    16843237, 
    16843375, 
    2130903056, 
    2130903076, 
    2130903078, 
    2130903093, 
    2130903365, 
    2130903617, 
    2130903618, 
    2130903919, 
    2130904038, 
    2130904266
  };
  public static int[] attrsGroupT4 = new int[] {
    16842926, 
    16843052, 
    16843053, 
    16843054, 
    16843055, 
    16843056, 
    16843057, 
    2130903973, 
    2130904099
  };
  public static int[] attrsGroupU4 = new int[] {
    2130903854, 
    2130903855, 
    2130903856, 
    2130903857, 
    2130903858, 
    2130903859
  };
  public static int[] attrsGroupV4 = new int[] {
    2130903096, 
    2130903099, 
    2130903447, 
    2130903899, 
    2130903901, 
    2130903947, 
    2130903978, 
    2130903979, 
    2130903980, 
    2130904285
  };
  public static int[] attrsGroupW4 = new int[] {
    2130903922, 
    2130903925
  };
  public static int[] attrsGroupX4 = new int[] {
    2130903102, 
    2130903402, 
    2130903684, 
    2130903860, 
    2130903900, 
    2130904042
  };
  public static int[] attrsGroupY4 = new int[] {
    2130903422, 
    2130903685
  };
  public static int[] attrsGroupZ4 = new int[] {
    2130904149, 
    2130904150, 
    2130904151
  };
  public static int[] attrsGroupBigA4 = new int[] {
    16843093, 
    16843097, 
    16843173, 
    2130903782, 
    2130904024
  };
  public static int[] attrsGroupBigB4 = new int[] {
    2130903079, 
    2130903128, 
    2130903468, 
    2130903642, 
    2130903643, 
    2130903648, 
    2130903649, 
    2130903653, 
    2130903654, 
    2130903655, 
    2130903667, 
    2130903668, 
    2130903669, 
    2130903670, 
    2130903678, 
    2130903844
  };
  public static int[] attrsGroupBigC4 = new int[] {
    2130903591, 
    2130903651, 
    2130903846, 
    2130903931, 
    2130903936, 
    2130903938, 
    2130904024, 
    2130904032
  };
  /**
   * 36 entries: four smaller codes, then 32 larger ones in ascending order. Valid indices are 0 to
   * 35, so indexA0 = 13 is in range here but indexZ0 = 39 is not.
   */
  public static int[] attrsGroupBigD4 = new int[] {
    16842931, 
    16842964, 
    16842973, 
    16843039, 
    2130903169, 
    2130903439, 
    2130903440, 
    2130903458, 
    2130903468, 
    2130903591, 
    2130903643, 
    2130903645, 
    2130903647, 
    2130903648, 
    2130903649, 
    2130903650, 
    2130903655, 
    2130903656, 
    2130903657, 
    2130903658, 
    2130903659, 
    2130903660, 
    2130903661, 
    2130903662, 
    2130903666, 
    2130903668, 
    2130903670, 
    2130903671, 
    2130903844, 
    2130904024, 
    2130904032, 
    2130904100, 
    2130904101, 
    2130904102, 
    2130904103, 
    2130904267
  };
  public static int[] attrsGroupBigE4 = new int[] {
    2130903269, 
    2130904147
  };
  public static int[] attrsGroupBigF4 = new int[] {
    2130903109, 
    2130903444, 
    2130903445, 
    2130903446, 
    2130903759, 
    2130903833, 
    2130903841, 
    2130903905, 
    2130903914, 
    2130903927, 
    2130904002, 
    2130904069, 
    2130904070, 
    2130904071, 
    2130904072, 
    2130904073, 
    2130904268, 
    2130904269, 
    2130904270
  };
  public static int[] attrsGroupBigG4 = new int[] {
    16843126, 
    16843465, 
    2130903928
  };
  public static int[] attrsGroupBigH4 = new int[] {
    2130904085
  };
  public static int[] attrsGroupBigI4 = new int[] {
    16842972, 
    16843551, 
    2130903726, 
    2130903900, 
    2130904306
  };
  public static int[] attrsGroupBigJ4 = new int[] {
    2130903814
  };
  public static int[] attrsGroupL4b = new int[] {
    2130903851, 
    2130904298
  };
  public static int[] attrsGroupM4 = new int[] {
    2130903930, 
    2130903937
  };
  public static int[] attrsGroupN4 = new int[] {
    16842948, 
    16842987, 
    16842993, 
    2130903525, 
    2130903526, 
    2130903527, 
    2130903528, 
    2130903529, 
    2130903686, 
    2130904000, 
    2130904060, 
    2130904075
  };
  public static int[] attrsGroupP4 = new int[] {
    2130903637
  };
  public static int[] attrsGroupQ4 = new int[] {
    2130903158
  };
  public static int[] attrsGroupS4b = new int[] {
    16842804, 
    16843087, 
    16843088, 
    2130903128, 
    2130903423, 
    2130903426, 
    2130903468, 
    2130903581, 
    2130903599, 
    2130903910, 
    2130904097, 
    2130904098, 
    2130904242
  };
  public static int[] attrsGroupT4b = new int[] {
    16842804, 
    16842970, 
    16843039, 
    16843087, 
    16843088, 
    16843296, 
    16843364, 
    2130903097, 
    2130903098, 
    2130903111, 
    2130903118, 
    2130903128, 
    2130903274, 
    2130903355, 
    2130903425, 
    2130903586, 
    2130903591, 
    2130903599, 
    2130903619, 
    2130903683, 
    2130903981, 
    2130903982, 
    2130904012, 
    2130904013, 
    2130904014, 
    2130904104, 
    2130904113, 
    2130904296, 
    2130904307
  };
  public static int[] attrsGroupU4b = new int[] {
    2130903384, 
    2130903385, 
    2130903386, 
    2130903387, 
    2130903388, 
    2130903390, 
    2130903391, 
    2130903392, 
    2130903393, 
    2130903394
  };
  public static int[] attrsGroupF5 = new int[] {
    2130903372, 
    2130903373, 
    2130903374, 
    2130903375, 
    2130903376, 
    2130903377, 
    2130903378, 
    2130904024, 
    2130904032, 
    2130904097, 
    2130904098
  };
  public static int[] attrsGroupG5 = new int[] {
    16843039, 
    16843040, 
    16843840, 
    2130903128, 
    2130903153, 
    2130903383, 
    2130904024, 
    2130904032
  };
  public static int[] attrsGroupM5 = new int[] {
    16842766, 
    16842788, 
    16843078, 
    16843486, 
    16843487, 
    2130903589, 
    2130903590, 
    2130903676, 
    2130903677, 
    2130903852, 
    2130904219, 
    2130904220, 
    2130904225, 
    2130904226, 
    2130904227, 
    2130904231, 
    2130904232, 
    2130904233, 
    2130904237, 
    2130904238, 
    2130904239, 
    2130904272, 
    2130904273, 
    2130904274, 
    2130904279
  };
  public static int[] attrsGroupN5 = new int[] {
    2130904057, 
    2130904058, 
    2130904059
  };
  public static int[] attrsGroupO5 = new int[] {
    16843039, 
    2130903077, 
    2130903100, 
    2130903125, 
    2130903128, 
    2130903129, 
    2130903468, 
    2130903834, 
    2130904024, 
    2130904032
  };
  public static int[] attrsGroupZ5 = new int[] {
    16842930, 
    16843126, 
    16843131, 
    16843362, 
    2130903968
  };
  public static int[] attrsGroupBigA5 = new int[] {
    16842960, 
    2130903363
  };
  /**
   * Same six codes in the same order as attrsGroupH. The two are separate array objects.
   */
  public static int[] attrsGroupBigB5 = new int[] {
    16843036, 
    16843156, 
    16843157, 
    16843158, 
    16843532, 
    16843533
  };
  public static int[] attrsGroupBigC5 = new int[] {
    16843161
  };
  public static int[] attrsGroupBigD5 = new int[] {
    2130903427
  };
  public static int[] attrsGroupBigE5 = new int[] {
    16843044, 
    16843045, 
    16843074, 
    2130904043, 
    2130904068, 
    2130904114, 
    2130904115, 
    2130904117, 
    2130904228, 
    2130904229, 
    2130904230, 
    2130904271, 
    2130904281, 
    2130904282
  };
  public static int[] attrsGroupBigF5 = new int[] {
    2130904297
  };
  public static int[] attrsGroupBigH5 = new int[] {
    16842754, 
    16842994, 
    16843087
  };
  /**
   * 27 entries. The first 22 are consecutive, 2130904118 to 2130904139 at indices 0 to 21. After
   * that the values skip 2130904140 and 2130904143, so index 22 holds 2130904141, not 2130904140,
   * and a code cannot be turned into a position by subtracting the first entry.
   */
  public static int[] attrsGroupBigI5 = new int[] {
    2130904118, 
    2130904119, 
    2130904120, 
    2130904121, 
    2130904122, 
    2130904123, 
    2130904124, 
    2130904125, 
    2130904126, 
    2130904127, 
    2130904128, 
    2130904129, 
    2130904130, 
    2130904131, 
    2130904132, 
    2130904133, 
    2130904134, 
    2130904135, 
    2130904136, 
    2130904137, 
    2130904138, 
    2130904139, 
    2130904141, 
    2130904142, 
    2130904144, 
    2130904145, 
    2130904146
  };
  public static int[] attrsGroupBigJ5 = new int[] {
    16842901, 
    16842902, 
    16842903, 
    16842904, 
    16842906, 
    16842907, 
    16843105, 
    16843106, 
    16843107, 
    16843108, 
    16843692, 
    16844165, 
    2130903568, 
    2130903578, 
    2130904152, 
    2130904207
  };
  public static int[] attrsGroupBigX5 = new int[] {
    2130904202
  };
  /**
   * 74 entries, valid at indices 0 to 73. indexLt7 = 73 is exactly its last index, so that field
   * reads 2130904112 here, and any value of 74 or more would throw.
   */
  public static int[] attrsGroupBigZ5 = new int[] {
    16842766, 
    16842906, 
    16843039, 
    16843071, 
    16843088, 
    16843095, 
    16843098, 
    2130903174, 
    2130903175, 
    2130903176, 
    2130903177, 
    2130903178, 
    2130903179, 
    2130903180, 
    2130903181, 
    2130903182, 
    2130903183, 
    2130903184, 
    2130903395, 
    2130903396, 
    2130903397, 
    2130903398, 
    2130903399, 
    2130903400, 
    2130903403, 
    2130903404, 
    2130903474, 
    2130903475, 
    2130903476, 
    2130903477, 
    2130903478, 
    2130903479, 
    2130903480, 
    2130903481, 
    2130903487, 
    2130903488, 
    2130903489, 
    2130903490, 
    2130903491, 
    2130903492, 
    2130903494, 
    2130903495, 
    2130903499, 
    2130903593, 
    2130903594, 
    2130903595, 
    2130903596, 
    2130903602, 
    2130903603, 
    2130903604, 
    2130903605, 
    2130903942, 
    2130903943, 
    2130903944, 
    2130903945, 
    2130903946, 
    2130903956, 
    2130903957, 
    2130903958, 
    2130903970, 
    2130903971, 
    2130903972, 
    2130904024, 
    2130904032, 
    2130904078, 
    2130904079, 
    2130904080, 
    2130904081, 
    2130904082, 
    2130904083, 
    2130904084, 
    2130904110, 
    2130904111, 
    2130904112
  };
  public static int[] attrsGroupU7 = new int[] {
    16842804, 
    2130903482, 
    2130903483
  };
  /**
   * 30 entries, two smaller codes followed by 28 larger ones. It shares 2130903366 to 2130903371
   * with attrsGroupA, at indices 5 to 10 here and 3 to 8 there.
   */
  public static int[] attrsGroupY7 = new int[] {
    16842927, 
    16843072, 
    2130903192, 
    2130903282, 
    2130903283, 
    2130903366, 
    2130903367, 
    2130903368, 
    2130903369, 
    2130903370, 
    2130903371, 
    2130903778, 
    2130903780, 
    2130903835, 
    2130903844, 
    2130903908, 
    2130903909, 
    2130903968, 
    2130904105, 
    2130904107, 
    2130904108, 
    2130904243, 
    2130904247, 
    2130904248, 
    2130904249, 
    2130904250, 
    2130904251, 
    2130904252, 
    2130904254, 
    2130904255
  };
  public static int[] attrsGroupZ7 = new int[] {
    16842804, 
    16842904, 
    16842965, 
    16842998, 
    16843071, 
    16843072, 
    16843087, 
    2130903128
  };
  /**
   * 12 entries. It holds the 16843552 to 16843560 run and 16843770, 16843840 from attrsGroupS2
   * without that array's leading 16843551, so each shared code sits one position earlier here.
   */
  public static int[] attrsGroupBigA7 = new int[] {
    16843552, 
    16843553, 
    16843554, 
    16843555, 
    16843556, 
    16843557, 
    16843558, 
    16843559, 
    16843560, 
    16843770, 
    16843840, 
    2130904283
  };
  public static int[] attrsGroupBigB7 = new int[] {
    16842960, 
    2130903117, 
    2130903359, 
    2130903360, 
    2130903463, 
    2130903685, 
    2130903897, 
    2130903947, 
    2130904076, 
    2130904284, 
    2130904286
  };
  public static int[] attrsGroupBigC7 = new int[] {
    2130903363, 
    2130903994, 
    2130903995, 
    2130903996, 
    2130903997
  };
  public static int[] attrsGroupBigD7 = new int[] {
    16842752, 
    16842970, 
    2130903932, 
    2130903935, 
    2130904217
  };
  public static int[] attrsGroupBigE7 = new int[] {
    16842964, 
    2130903128, 
    2130903129
  };
  public static int[] attrsGroupBigF7 = new int[] {
    16842948
  };
  /**
   * The last array in the class, with three entries in ascending order. Valid indices are 0 to 2,
   * which indexLl to indexLn (0 to 2) fit but indexLo = 3 does not.
   */
  public static int[] attrsGroupBigG7 = new int[] {
    16842960, 
    16842994, 
    16842995
  };
}
