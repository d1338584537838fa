package com.lanvotro.common.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.JSRInlinerAdapter;

/**
 * Passes every event on to the given visitor, with each method's code going through a
 * JSRInlinerAdapter, so no JSR or RET instruction reaches it.
 */
public class JSRInlinerVisitor extends ClassVisitor {

  public JSRInlinerVisitor(ClassVisitor cv) {
    super(Opcodes.ASM9, cv);
  }

  public MethodVisitor visitMethod(final int access,
                                   final String name,
                                   final String desc,
                                   final String sig,
                                   final String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, sig, exceptions);
    // The adapter gathers the whole method and hands the code, with JSR and RET inlined, to mv
    // only when the method ends. So mv sees no instruction before visitEnd.
    return new JSRInlinerAdapter(mv, access, name, desc, sig, exceptions);
  }
}
