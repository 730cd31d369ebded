/*
 * Converts Serializable values to bytes with standard Java object streams and back. On reading,
 * classes are looked up in the given loader first and only then by the stream's default lookup.
 * I/O and class-lookup failures are wrapped in DistributedOperationException.
 */
package com.ibm.team.jfs.app.distributed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Stores values by Java serialization. Classes are loaded through the given class loader.
 *
 * @param <T> the value type
 */
public class SerializeableSerializer<T extends Serializable> implements IDistributedMap.Serializer<T, byte[]> {

	private final ClassLoader classLoader;

	public SerializeableSerializer(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public byte[] serialize(T value) throws DistributedOperationException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			// Closing flushes the object stream's buffered data into the byte buffer; taking the
			// bytes before this could miss data.
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new DistributedOperationException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T deserialize(byte[] serialized) throws DistributedOperationException {
		try {
			ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(serialized), classLoader);
			try {
				return (T) in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DistributedOperationException(e);
		} catch (ClassNotFoundException e) {
			throw new DistributedOperationException(e);
		}
	}

	private static final class LoaderObjectInputStream extends ObjectInputStream {
		private final ClassLoader loader;

		LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
			super(in);
			this.loader = loader;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				// Passing false loads the class without running its static initializers.
				return Class.forName(desc.getName(), false, loader);
			} catch (ClassNotFoundException e) {
				// Falls back to the default resolution, which uses the nearest user-defined class
				// loader on the call stack.
				return super.resolveClass(desc);
			}
		}
	}
}
