// Stand-in for the com.angle engine (renders nothing): a GL that does nothing.
package com.angle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/** A GL10 + GL11 + GL11Ext proxy: every call returns 0/false/null; glGen* fill fresh ids. */
final class AngleGL {
	private AngleGL() {
	}

	static GL10 create() {
		InvocationHandler h = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method m, Object[] args) {
				String name = m.getName();
				if (m.getDeclaringClass() == Object.class) {
					if (name.equals("equals"))
						return proxy == args[0];
					if (name.equals("hashCode"))
						return System.identityHashCode(proxy);
					return "AngleGL (no-op)";
				}
				// Unlike a real GL, which takes names from the driver, glGen* fills ids from the
				// counter that textures also use.
				if (name.startsWith("glGen") && args != null && args.length >= 2) {
					int n = (Integer) args[0];
					if (args[1] instanceof int[]) {
						int[] ids = (int[]) args[1];
						int off = args.length > 2 ? (Integer) args[2] : 0;
						for (int i = 0; i < n && off + i < ids.length; i++)
							ids[off + i] = AngleTextureEngine.nextId();
					} else if (args[1] instanceof IntBuffer) {
						IntBuffer b = (IntBuffer) args[1];
						for (int i = 0; i < n && b.position() + i < b.limit(); i++)
							b.put(b.position() + i, AngleTextureEngine.nextId());
					}
					return null;
				}
				// All other calls draw nothing and return zero, false or null instead of real GL
				// state.
				Class<?> r = m.getReturnType();
				if (!r.isPrimitive() || r == void.class)
					return null;
				if (r == boolean.class)
					return false;
				if (r == float.class)
					return 0f;
				if (r == double.class)
					return 0d;
				if (r == long.class)
					return 0L;
				if (r == char.class)
					return (char) 0;
				if (r == short.class)
					return (short) 0;
				if (r == byte.class)
					return (byte) 0;
				return 0;
			}
		};
		return (GL10) Proxy.newProxyInstance(AngleGL.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, h);
	}
}
