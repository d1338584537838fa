package com.lanvotro.common.asm;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * ClassWriter that starts from the constant pool of the class it rewrites and computes the
 * maximum stack and locals of every method, so generated code may end with visitMaxs(0, 0).
 */
public class AgClassWriter extends ClassWriter {

  public AgClassWriter(ClassReader reader) {
    // COMPUTE_MAXS works out max stack and locals only; it does not compute stack map frames.
    super(reader, ClassWriter.COMPUTE_MAXS);
  }
}
