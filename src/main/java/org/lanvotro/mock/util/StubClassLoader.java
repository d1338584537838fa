/*
 * Builds at run time a public subclass named after a given class plus "$_stub", and defines it in
 * a StubClassLoader kept per parent loader. createSubClass collects the class's public abstract
 * methods by reflection, then feeds the class file through a SubClassWriter. The writer renames
 * the class and asks each MethodImpl in M_IMPLS in turn to emit constructors and abstract methods,
 * emitting nothing for concrete ones, which stay inherited. Setters and getters get private
 * backing fields, other abstract methods return zero or null, and a no-argument constructor calls
 * the super one. Results are cached per loader, so each class is generated once while that loader
 * lives.
 */
package org.lanvotro.mock.util;

import com.lanvotro.common.asm.AgClassWriter;
import com.lanvotro.common.asm.JSRInlinerVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * ClassLoader that creates a subclass of  a given class, with all super class's
 * abstract methods implemented as stubs.
 */
public class StubClassLoader extends ClassLoader {
  /**
   * Used only as a weak map to hold the parent class loaders so they
   * can be gc'd later. The stub loaders, which hold their parents, are
   * held through weak references for the same reason.
   */
  private static final WeakHashMap LOADERS = new WeakHashMap();

  /**
   * Appended both to the binary name given to defineClass and to the internal name written into
   * the class file, so the two agree; com.x.Bean becomes com.x.Bean$_stub.
   */
  private static final String SUB_CLASS_SUFFIX = "$_stub";

  /**
   * loaded classes for this very loader, maps from class name the Class object.
   */
  private final HashMap loaded = new HashMap();

  /**
   * Tried in this order and the first accept wins, so the catch-all EmptyImpl must stay last; a
   * method no entry accepts is left out of the stub.
   */
  static final MethodImpl[] M_IMPLS = new MethodImpl[]{
        new SetterImpl(),
        new GetterImpl(),
        new BooleanGetterImpl(),
        new DefaultConstructorImpl(),
        new EmptyImpl()
  };


  private StubClassLoader(ClassLoader parent) {
    super(parent);
  }

  /**
   * Returns the class this parent loader's StubClassLoader already defined for superClass, or
   * generates and defines it; a failed read of the class file is printed and rethrown as
   * NoClassDefFoundError.
   */
  public static Class createSubClass(Class superClass) {
    String cname = superClass.getName() + SUB_CLASS_SUFFIX;

    ClassLoader parentLoader = superClass.getClassLoader();
    WeakReference ref = (WeakReference)LOADERS.get(parentLoader);
    // The weak reference may have been cleared, in which case a fresh loader replaces it and
    // starts with an empty cache.
    StubClassLoader loader = ref == null ? null : (StubClassLoader)ref.get();
    if (loader == null) {
      loader = new StubClassLoader(parentLoader);
      LOADERS.put(parentLoader, new WeakReference(loader));
    }
    Class claz = (Class)loader.loaded.get(cname);
    if (claz != null) return claz;

    HashMap m = new HashMap();
    // getMethods includes public methods inherited from superclasses and interfaces; only abstract
    // ones are kept, keyed by name plus descriptor so overloads stay apart, e.g. "setAge(I)V".
    Method[] methods = superClass.getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (Modifier.isAbstract(method.getModifiers())) m.put(method.getName() + getMethodDesc(method), method);
    }

    try {
      String cfilename = superClass.getName().replace('.', '/') + ".class";
      // The class finds its own file, also when its loader is the bootstrap loader (null).
      InputStream in = superClass.getResourceAsStream('/' + cfilename);
      ClassReader reader;
      try {
        reader = new ClassReader(in);
      }
      finally {
        if (in != null) in.close();
      }
      // The map is set before accept starts because visitMethod removes entries as the class file
      // is read, and visitEnd generates whatever is left.
      SubClassWriter writer = new SubClassWriter(reader, superClass.getName());
      writer.setPublicAbstracts(m);
      reader.accept(writer, ClassReader.SKIP_DEBUG);
      byte[] bytes = writer.getBytes();
      // Defining the same name twice in one loader throws a LinkageError, which the loaded cache
      // prevents.
      claz = loader.defineClass(cname, bytes, 0, bytes.length);
      loader.loaded.put(cname, claz);
      return claz;
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new NoClassDefFoundError(cname);
    }
  }


  /**
   * Receives the superclass's class-file events and re-emits through writerWrapper only what the
   * stub needs. Events it does not override reach a ClassVisitor with no delegate and are dropped,
   * so fields, annotations and attributes are not copied. getBytes stays null until visitEnd has
   * run.
   */
  static class SubClassWriter extends ClassVisitor {
    private ClassWriter writer;
    private ClassVisitor writerWrapper;
    private byte[] bytes;
    private final String sup;
    /**
     * Field names already declared, shared by every MethodImpl for this class so a getter and
     * setter of one property declare a single field.
     */
    private Set fields = new HashSet();
    private HashMap superAbstracts;

    void setPublicAbstracts(HashMap superAbstracts) {
      this.superAbstracts = superAbstracts;
    }

    public byte[] getBytes() {
      return bytes;
    }

    public SubClassWriter(ClassReader reader, String superClassName) {
      super(Opcodes.ASM9);
      writer = new AgClassWriter(reader);
      writerWrapper = new JSRInlinerVisitor(writer);
      sup = superClassName.replace('.', '/');
    }

    /**
     * The stub is always public, extends the class being read and lists no interfaces, which it
     * still inherits through that superclass.
     */
    public void visit(final int version,
                      final int access,
                      final String name,
                      final String signature,
                      final String superName,
                      final String[] interfaces) {
      writerWrapper.visit(version,
          Opcodes.ACC_PUBLIC,
          name + SUB_CLASS_SUFFIX,
          signature, name, new String[0]);
    }

    public void visitEnd() {
      if (superAbstracts != null) {
        //now we need to find the remaining public methods.
        ArrayList mList = new ArrayList(superAbstracts.values());
        int n = mList.size();
        for (int i = 0; i < n; i++) {
          Method m = (Method)mList.get(i);
          Class[] etypes = m.getExceptionTypes();
          String[] excs = new String[etypes.length];
          for (int j = 0; j < etypes.length; j++) {
            excs[j] = etypes[j].getName().replace('.', '/');
          }
          // Reflection modifiers use the same bit values as class-file flags for public and
          // abstract, so the MethodImpls can test them alike; these are methods inherited from
          // supertypes.
          visitMethod(m.getModifiers(), m.getName(), getMethodDesc(m), getMethodSig(m), excs);
        }
      }
      // The extra methods must be emitted before this, and only then are the bytes taken from the
      // writer.
      writerWrapper.visitEnd();
      bytes = writer.toByteArray();
    }

    public MethodVisitor visitMethod(final int access,
                                     final String name,
                                     final String desc,
                                     final String sig,
                                     final String[] exceptions) {
      // Removing here keeps visitEnd from generating a second copy of a method the class file
      // already declares.
      if (superAbstracts != null) superAbstracts.remove(name + desc);
      // Owners are internal names such as com/x/Bean and com/x/Bean$_stub, used by the generated
      // field and super-constructor instructions.
      MethodStruct mstruct = new MethodStruct(sup, sup + SUB_CLASS_SUFFIX, access, name, desc, sig, exceptions);
      for (int i = 0; i < M_IMPLS.length; i++) {
        MethodImpl impl = M_IMPLS[i];
        if (impl.accept(mstruct)) {
          impl.genCode(writerWrapper, mstruct, fields);
          return null;
        }
      }
      return null;  //we do nothing here. This has effect of removing the unsupported methods.
    }
  }


  static class MethodStruct {
    String ownerSuperClass;
    String ownerClass;
    String name;
    String descriptor;
    String signature;
    String[] exceptions;
    int access;

    MethodStruct(String ownersSuper,
                 String owner,
                 int acc,
                 String mtd,
                 String desc,
                 String sig,
                 String[] excs) {
      ownerSuperClass = ownersSuper;
      ownerClass = owner;
      access = acc;
      name = mtd;
      descriptor = desc;
      signature = sig;
      exceptions = excs;
    }
  }


  /**
   * One kind of generated method: accept decides whether it applies, and genCode emits the method,
   * plus any backing field, into the class visitor.
   */
  abstract static class MethodImpl {
    abstract void genCode(ClassVisitor claz, MethodStruct method, Set fields);

    abstract boolean accept(MethodStruct method);

    protected final boolean isAbstract(int acc) {
      return (acc & Opcodes.ACC_ABSTRACT) != 0;
    }
  }

  static class EmptyImpl extends MethodImpl {
    boolean accept(MethodStruct method) {
      return isAbstract(method.access);
    }

    void genCode(ClassVisitor claz, MethodStruct method, Set fields) {
      // ABSTRACT is cleared so the method can have a body, and PUBLIC is forced, so a protected
      // method becomes public in the stub.
      int acc = (method.access & ~Opcodes.ACC_ABSTRACT) | Opcodes.ACC_PUBLIC;
      MethodVisitor code = claz.visitMethod(acc, method.name, method.descriptor, method.signature, method.exceptions);
      code.visitCode();
      Type type = Type.getReturnType(method.descriptor);
      loadZero(code, type);
      // ASM maps IRETURN to the matching return for the type, e.g. LCONST_0 then LRETURN for long,
      // and plain RETURN with nothing pushed for void.
      code.visitInsn(type.getOpcode(Opcodes.IRETURN));

      code.visitMaxs(0, 0);
      code.visitEnd();
    }

    /**
     * Pushes the zero value: 0 for boolean, byte, char, short and int, then 0L, 0f, 0d, or null
     * for arrays and objects.
     */
    private static void loadZero(MethodVisitor code, Type type) {
      switch (type.getSort()) {
        case Type.VOID:
          break;
        case Type.BOOLEAN:
        case Type.BYTE:
        case Type.CHAR:
        case Type.SHORT:
        case Type.INT:
          code.visitInsn(Opcodes.ICONST_0);
          break;
        case Type.LONG:
          code.visitInsn(Opcodes.LCONST_0);
          break;
        case Type.FLOAT:
          code.visitInsn(Opcodes.FCONST_0);
          break;
        case Type.DOUBLE:
          code.visitInsn(Opcodes.DCONST_0);
          break;
        case Type.ARRAY:
        case Type.OBJECT:
          code.visitInsn(Opcodes.ACONST_NULL);
          break;
        default:
          assert false:"unknown type";
      }
    }
  }

  static class SetterImpl extends MethodImpl {
    boolean accept(MethodStruct method) {
      String desc = method.descriptor;
      String name = method.name;
      // length > 3 rules out a bare "set"; setName(Ljava/lang/String;)V matches, but setName(II)V
      // does not.
      return isAbstract(method.access) && name.length() > 3 && name.startsWith("set")
        && desc.endsWith("V") && (Type.getArgumentTypes(desc).length == 1);
    }

    void genCode(ClassVisitor claz, MethodStruct method, Set fields) {
      String name = method.name;
      String desc = method.descriptor;
      // The field name keeps its case: setName gives field Name.
      String fname = name.substring(3);
      Type argType = Type.getArgumentTypes(desc)[0];
      String ftype = argType.getDescriptor();
      // Declared only if no earlier getter or setter used the name, so the first method seen
      // decides the field type.
      if (fields.add(fname)) {
        claz.visitField(Opcodes.ACC_PRIVATE, fname, ftype, null, null);
      }
      int acc = (method.access & ~Opcodes.ACC_ABSTRACT) | Opcodes.ACC_PUBLIC;
      MethodVisitor code = claz.visitMethod(acc, name, desc, method.signature, method.exceptions);
      code.visitCode();
      code.visitVarInsn(Opcodes.ALOAD, 0);
      // The single argument sits in slot 1, after this in slot 0, and the load opcode follows its
      // type, e.g. LLOAD for long.
      code.visitVarInsn(argType.getOpcode(Opcodes.ILOAD), 1);
      code.visitFieldInsn(Opcodes.PUTFIELD, method.ownerClass, fname, ftype);
      code.visitInsn(Opcodes.RETURN);
      code.visitMaxs(0, 0);
      code.visitEnd();
    }

  }

  /**
   * isXxx()Z methods read a private boolean field named by what follows "is", so isActive reads
   * Active.
   */
  static class BooleanGetterImpl extends MethodImpl {
    boolean accept(MethodStruct method) {
      return isAbstract(method.access) && method.name.length() > 2
        && method.name.startsWith("is")
        && method.descriptor.equals("()Z");
    }

    void genCode(ClassVisitor claz, MethodStruct method, Set fields) {
      String desc = method.descriptor;
      String name = method.name;
      String fname = name.substring(2);
      if (fields.add(fname)) {
        claz.visitField(Opcodes.ACC_PRIVATE, fname, "Z", null, null);
      }
      int acc = (method.access & ~Opcodes.ACC_ABSTRACT) | Opcodes.ACC_PUBLIC;
      MethodVisitor code = claz.visitMethod(acc, name, desc, method.signature, method.exceptions);
      code.visitCode();
      code.visitVarInsn(Opcodes.ALOAD, 0);
      code.visitFieldInsn(Opcodes.GETFIELD, method.ownerClass, fname, "Z");
      code.visitInsn(Opcodes.IRETURN);
      code.visitMaxs(0, 0);
      code.visitEnd();
    }

  }

  /**
   * No-argument getXxx methods with a non-void return read a private field of the return type, so
   * getName()Ljava/lang/String; reads Name.
   */
  static class GetterImpl extends MethodImpl {
    boolean accept(MethodStruct method) {
      if (isAbstract(method.access) && method.name.length() > 3 && method.name.startsWith("get")) {
        return method.descriptor.startsWith("()") && (Type.getReturnType(method.descriptor).getSort() != Type.VOID);
      }
      return false;
    }

    void genCode(ClassVisitor claz, MethodStruct method, Set fields) {
      String name = method.name;
      String desc = method.descriptor;
      String fname = name.substring(3);
      Type returnType = Type.getReturnType(desc);
      String ftype = returnType.getDescriptor();
      if (fields.add(fname)) {
        claz.visitField(Opcodes.ACC_PRIVATE, fname, ftype, null, null);
      }
      int acc = (method.access & ~Opcodes.ACC_ABSTRACT) | Opcodes.ACC_PUBLIC;
      MethodVisitor code = claz.visitMethod(acc, name, desc, method.signature, method.exceptions);
      code.visitCode();
      code.visitVarInsn(Opcodes.ALOAD, 0);
      code.visitFieldInsn(Opcodes.GETFIELD, method.ownerClass, fname, ftype);

      code.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
      code.visitMaxs(0, 0);
      code.visitEnd();
    }

  }

  /**
   * Gives the stub a public constructor that only calls the superclass's no-argument one; other
   * constructors are not copied.
   */
  static class DefaultConstructorImpl extends MethodImpl {
    boolean accept(MethodStruct method) {
      // Private constructors are excluded because a subclass cannot call them.
      return ((method.access & Opcodes.ACC_PRIVATE) == 0)
        && "<init>".equals(method.name) && "()V".equals(method.descriptor);
    }

    void genCode(ClassVisitor claz, MethodStruct method, Set fields) {
      String desc = method.descriptor;
      String name = method.name;
      MethodVisitor code = claz.visitMethod(Opcodes.ACC_PUBLIC, name, desc, method.signature, method.exceptions);
      code.visitCode();
      code.visitVarInsn(Opcodes.ALOAD, 0);
      code.visitMethodInsn(Opcodes.INVOKESPECIAL, method.ownerSuperClass, name, desc, false);
      code.visitInsn(Opcodes.RETURN);
      code.visitMaxs(0, 0);
      code.visitEnd();
    }

  }

  /**
   * Reads the generic signature through Method's non-public getGenericSignature; any exception,
   * including denied access, yields null and the method is emitted without one.
   */
  private static String getMethodSig(Method m) {
    String sig = null;
    try {
      Method getSig = Method.class.getDeclaredMethod("getGenericSignature");
      getSig.setAccessible(true);
      sig = (String)getSig.invoke(m);
    }
    catch (Exception e) {
    }
    return sig;
  }

  /**
   * Builds the JVM descriptor, so int f(String[], long) gives ([Ljava/lang/String;J)I.
   */
  private static String getMethodDesc(Method method) {
    StringBuffer buf = new StringBuffer();
    buf.append('(');
    Class[] ptypes = method.getParameterTypes();
    for (int i = 0; i < ptypes.length; i++) {
      buf.append(getByteTypeName(ptypes[i]));
    }
    buf.append(')');
    buf.append(getByteTypeName(method.getReturnType()));
    return buf.toString();
  }

  private static String getByteTypeName(Class claz) {
    if (claz == null) return "V";
    if (claz.isPrimitive()) {
      if (claz == int.class) return "I";
      if (claz == long.class) return "J";
      if (claz == float.class) return "F";
      if (claz == double.class) return "D";
      if (claz == byte.class) return "B";
      if (claz == char.class) return "C";
      if (claz == short.class) return "S";
      if (claz == boolean.class) return "Z";
      if (claz == void.class) return "V";
      throw new IllegalArgumentException("unknown type: " + claz.toString());
    }
    else if (claz.isArray()) {
      // Each array dimension adds one [ before the component type, so int[][] gives [[I.
      return "[" + getByteTypeName(claz.getComponentType());
    }
    else {
      // Binary names keep a nested class's $, giving e.g. Ljava/util/Map$Entry;.
      return "L" + claz.getName().replace('.', '/') + ";";
    }
  }


}
