package net.minecraft;

// Stand-in for Minecraft's NbtElement: a typed NBT value (1 byte, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound, 11 int array, 12 long array).
public interface class_2520 {
    // getType
    byte method_10711();

    // copy
    class_2520 method_10707();
}
