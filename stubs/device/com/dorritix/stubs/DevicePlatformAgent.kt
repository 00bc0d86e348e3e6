// Device stand-in: a -javaagent that gives the test JVM what the headset's platform has and
// Robolectric does not: the "AndroidKeyStore" security provider, and the firmware's
// Settings.Global.KIRK_SN field, which names the Settings.Global key of the device serial.
package com.dorritix.stubs

import java.lang.instrument.ClassFileTransformer
import java.lang.instrument.Instrumentation
import java.security.ProtectionDomain
import java.security.Security
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

object DevicePlatformAgent {
    const val SERIAL_NUMBER_KEY = "kirk_sn"

    @JvmStatic
    fun premain(args: String?, instrumentation: Instrumentation) {
        Security.addProvider(AndroidKeyStoreProvider())
        instrumentation.addTransformer(object : ClassFileTransformer {
            override fun transform(
                loader: ClassLoader?, className: String?, classBeingRedefined: Class<*>?,
                protectionDomain: ProtectionDomain?, classfileBuffer: ByteArray
            ): ByteArray? = if (className == "android/provider/Settings\$Global") addSerialKey(classfileBuffer) else null
        })
    }

    private fun addSerialKey(bytes: ByteArray): ByteArray {
        val reader = ClassReader(bytes)
        val writer = ClassWriter(reader, 0)
        reader.accept(object : ClassVisitor(Opcodes.ASM9, writer) {
            override fun visitEnd() {
                visitField(
                    Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC or Opcodes.ACC_FINAL,
                    "KIRK_SN", "Ljava/lang/String;", null, SERIAL_NUMBER_KEY
                ).visitEnd()
                super.visitEnd()
            }
        }, 0)
        return writer.toByteArray()
    }
}
