/*
 * Unit tests for distributed values and maps that run without a cluster. The covered objects are
 * an MQTT-backed value whose broker stub is down, an in-memory value counted down by an update
 * synchronizer, byte-array values compared by content, a REST signal whose watchers are released
 * on deactivation, and a map that stores serialized values. Each test builds its own objects, so
 * no state is shared between tests.
 */
package com.ibm.team.jfs.app.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.ibm.team.jfs.app.distributed.members.UpdateSynchronizer;

public class DistributedValueAndMapTest {

	/** A broker that is down: nothing is delivered, published topics are recorded. */
	private static final class NoBroker implements IMqttService {
		/**
		 * Topics in the order they were published; the first test compares this list against the
		 * exact sequence it expects.
		 */
		final List<String> published = new ArrayList<String>();

		@Override
		public boolean isBrokerAvailable() {
			// Reporting the broker as down is what the first test relies on to keep the value in
			// this node.
			return false;
		}

		@Override
		public void subscribeTopicWithQoS(String topic, IMqttCallback callback, int qos) {
		}

		@Override
		public void unsubscribeTopic(String topic) {
		}

		@Override
		public void publishMessageWithQoS(String topic, byte[] message, Boolean retain, int qos) {
			// Only the topic is recorded and the payload is dropped, so the assertions check which
			// operations published, not what they sent.
			published.add(topic);
		}
	}

	@Test
	public void valueWithoutBrokerKeepsItsValueInThisNode() throws Exception {
		NoBroker broker = new NoBroker();
		MqttDistributedValue<Integer> value = new MqttDistributedValue<Integer>(broker, "topic", 1, new IntegerValueSerializer());

		assertNull(value.get());
		assertTrue(value.compareAndSet(null, 3));
		assertFalse("only the first initializer sets the value", value.compareAndSet(null, 0));
		// a value equal to, not identical with, the held one still matches
		assertTrue(value.compareAndSet(new Integer(3), 4));
		// The value is now 4, so the stale expected value 3 fails.
		assertFalse(value.compareAndSet(3, 5));
		assertEquals(Integer.valueOf(4), value.get());
		// Four compareAndSet calls made two succeed, and exactly two topics were published, so
		// failed calls publish nothing.
		assertEquals(Arrays.asList("topic/setOldNull", "topic/setValue"), broker.published);

		value.destroy();
		// After destroy the local value is gone and get answers null again.
		assertNull(value.get());
	}

	@Test
	public void nodeCountDownStopsAtZero() throws Exception {
		InMemoryValue<Integer> count = new InMemoryValue<Integer>();
		UpdateSynchronizer synchronizer = new UpdateSynchronizer();

		synchronizer.markUpdated(count); // no value yet: nothing to count down
		assertNull(count.get());

		count.compareAndSet(null, 2);
		// Starting from 2, the three marks give 1, then 0, then 0 again, so the count never goes
		// below zero.
		synchronizer.markUpdated(count);
		synchronizer.markUpdated(count);
		synchronizer.markUpdated(count);
		assertEquals(Integer.valueOf(0), count.get());
	}

	@Test
	public void byteArraysWithEqualBytesAreEqualValues() throws Exception {
		InMemoryValue<ByteArray> value = new InMemoryValue<ByteArray>();
		value.compareAndSet(null, new ByteArray(new byte[] {1, 2}));

		// The expected value is a new ByteArray with the same bytes, so the match depends on
		// content equality rather than identity.
		assertTrue(value.compareAndSet(new ByteArray(new byte[] {1, 2}), new ByteArray(new byte[] {3})));
		// Equal contents must give equal hash codes, so this compares against a separately built
		// ByteArray.
		assertEquals(new ByteArray(new byte[] {3}).hashCode(), value.get().hashCode());
	}

	@Test
	public void deactivatingASignalReleasesItsWatchers() throws Exception {
		// Only getMap returns an object and isInCluster reports false; the value holder and signal
		// factories answer null.
		IDistributedDataService data = new IDistributedDataService() {
			@Override
			public boolean isInCluster() {
				return false;
			}

			@Override
			public <V> IDistributedMap<String, V, DistributedOperationException> getMap(String mapId, IDistributedMap.Serializer<V, byte[]> serializer) {
				return new SerializedInMemoryMap<String, V>(serializer);
			}

			@Override
			public <V> IDistributedValue<V, DistributedOperationException> getValueHolder(String valueId, IDistributedMap.Serializer<V, byte[]> serializer) {
				return null;
			}

			@Override
			public IDistributedSignal<DistributedOperationException> getSignal(String signalId) {
				return null;
			}
		};
		RestDistributedSignal signal = new RestDistributedSignal(null, data, "app", "signal");
		for (int i = 0; i < 2; i++) { // the second watch needs a new watcher thread
			CountDownLatch latch = new CountDownLatch(1);
			signal.activate();
			signal.watch(latch);
			signal.deactivate();
			// The five-second limit turns a watcher that is never released into a failure instead
			// of a hung test.
			assertTrue(latch.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void serializedMapComparesValuesAfterDeserializing() throws Exception {
		SerializedInMemoryMap<String, Integer> map = new SerializedInMemoryMap<String, Integer>(new IntegerValueSerializer());

		assertTrue("null old value means absent", map.replace("a", null, 1));
		assertFalse(map.replace("a", null, 2));
		assertFalse("stale old value", map.replace("a", 7, 2));
		assertTrue(map.replace("a", 1, 2));
		// The key already holds 2, so putIfAbsent returns 2 and leaves the 9 unstored.
		assertEquals(Integer.valueOf(2), map.putIfAbsent("a", 9));
		assertEquals(Integer.valueOf(2), map.get("a"));

		// Removal needs the held value; 3 does not match 2, so the entry stays.
		assertFalse(map.remove("a", 3));
		assertTrue(map.remove("a", 2));
		assertNull(map.get("a"));

		map.put("b", 1);
		Set<String> keys = map.getKeys();
		map.put("c", 1);
		// The key set was taken while only "b" existed, so adding "c" afterwards leaves its size
		// at 1.
		assertEquals("getKeys is a copy", 1, keys.size());
		assertEquals(2, map.getMap().size());
	}
}
