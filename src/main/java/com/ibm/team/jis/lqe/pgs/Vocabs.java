/*
 * Finds, once during class initialisation, which graph URLs belong to the packaged vocabularies,
 * and answers membership checks against that list. It runs the normal vocabulary registration
 * against an in-memory store that keeps no values. The store's single-pair add records the URL of
 * every vocabulary-metadata key, and most of its other operations throw. The collected URLs are
 * copied into a list that concurrent callers can read. If registration fails, the list stays null
 * and every isVocab call throws IllegalStateException.
 */
package com.ibm.team.jis.lqe.pgs;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.VocabStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.task.TaskController;
import com.ibm.team.jis.lqe.vocab.VocabularyMetadataKey;
import com.ibm.team.jis.lqe.vocab.VocabularyUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Vocabs {

    /**
     * Key-value store used only by createVocabList; it gathers vocabulary URLs from the keys
     * handed to add and keeps no values.
     */
    private static final class Store implements IKeyValueStore<VocabStoreId> {

        /**
         * Written only while the class initialises, which the JVM runs on one thread, and read
         * once when createVocabList copies it.
         */
        private final List<String> list = new ArrayList<String>(40);

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#getStoreId()
         */
        @Override
        public VocabStoreId getStoreId()
        {
            return StoreIdFactory.Vocab;
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#forceAdd(java.lang.String, byte[])
         */
        @Override
        public void forceAdd(final String key, final byte[] value) throws KeyValueStoreException
        {
            // This operation and the others here that throw UnsupportedOperationException end
            // registration if it calls them; the exception reaches createVocabList's catch, and
            // the vocabulary list becomes null.
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#add(java.lang.String, byte[])
         */
        @Override
        public long add(final String key, final byte[] value) throws KeyValueStoreException, KeyAlreadyExistsException
        {
            // Only the key's type segment decides whether anything is recorded, and the value
            // bytes are ignored; a key of type "vocabmetadata" adds its URL, and keys of any other
            // type are dropped silently.
            final String type = StorageKeyFactory.getTypeFromKey(key);

            if(type.equals("vocabmetadata")) {
                final String url = VocabularyMetadataKey.fromKey(key).getUrl();
                this.list.add(url);
            }
            // Reports version 0 for the new entry, since nothing is actually stored.
            return 0;
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#add(java.lang.String, byte[], java.sql.Timestamp)
         */
        @Override
        public long add(final String key, final byte[] value, final Timestamp timestamp)
                throws KeyValueStoreException, KeyAlreadyExistsException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#get(java.lang.String)
         */
        @Override
        public KeyValuePair get(final String key) throws KeyValueStoreException,
        KeyNotFoundException
        {
            // Every lookup reports the key as absent, so registration code that checks for
            // existing entries always sees an empty store.
            throw new KeyNotFoundException("");
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#forceSet(java.lang.String, byte[])
         */
        @Override
        public void forceSet(final String key, final byte[] value) throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#forceSet(java.lang.String, byte[], java.sql.Timestamp)
         */
        @Override
        public void forceSet(final String key, final byte[] value, final Timestamp timestamp)
                throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#forceSetAll(java.util.Map)
         */
        @Override
        public void forceSetAll(final Map<String, byte[]> entries) throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#set(java.lang.String, byte[], long)
         */
        @Override
        public long set(final String key, final byte[] value, final long expectedVersion)
                throws KeyNotFoundException, KeyValueStoreException, VersionMismatchException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#setAll(java.util.Map, java.util.Map)
         */
        @Override
        public void setAll(final Map<String, byte[]> entries, final Map<String, Long> expectedVersions)
                throws KeyNotFoundException, KeyValueStoreException, VersionMismatchException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#findBetween(java.lang.String, java.sql.Timestamp, java.sql.Timestamp)
         */
        @Override
        public List<KeyValuePair> findBetween(final String keyLike, final Timestamp since, final Timestamp olderThan)
                throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#find(java.lang.String, java.sql.Timestamp, java.lang.Integer)
         */
        @Override
        public List<KeyValuePair> find(final String keyLike, final Timestamp since, final Integer limit)
                throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#find(java.lang.String, int, int)
         */
        @Override
        public List<KeyValuePair> find(final String keyLike, final int offset, final int limit)
                throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#count(java.lang.String)
         */
        @Override
        public long count(final String keyLike) throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#find(java.lang.String, java.sql.Timestamp)
         */
        @Override
        public List<KeyValuePair> find(final String keyLike, final Timestamp olderThan) throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#delete(java.lang.String, long)
         */
        @Override
        public void delete(final String key, final long expectedVersion) throws KeyNotFoundException,
                KeyValueStoreException, VersionMismatchException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#forceDelete(java.lang.String)
         */
        @Override
        public int forceDelete(final String key) throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#deleteAll(java.lang.String, int)
         */
        @Override
        public void deleteAll(final String keyLike, final int keepMax) throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#deleteAll(java.lang.String, java.sql.Timestamp)
         */
        @Override
        public void deleteAll(final String keyLike, final Timestamp olderThan) throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#getName()
         */
        @Override
        public String getName()
        {
            return "fake vocab store for testing"; //$NON-NLS-1$
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#getAllKeys()
         */
        @Override
        public Map<String, Long> getAllKeys() throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore#getKeys(java.lang.String, java.sql.Timestamp, int)
         */
        @Override
        public Map<String, Timestamp> getKeys(final String keyLike, final Timestamp olderThen, final int limit)
                throws KeyValueStoreException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<String> findKeys(final String keyLike) throws KeyValueStoreException {
            throw new UnsupportedOperationException();
        }

        @Override
        public long add(final List<KeyValuePair> kvps) throws KeyValueStoreException {
            // A batch add is accepted and reports version 0, but it records none of its keys; only
            // the single-pair add feeds the list.
            return 0;
        }

        @Override
        public int forceDeleteBatch(final List<String> key) throws KeyValueStoreException {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Declared before PACKAGED_VOCABS because static fields initialise in textual order; the catch
     * in createVocabList, which runs during that initialisation, needs the logger to be set
     * already.
     */
    private static Log logger = LogFactory.getLog(Vocabs.class);

    public static boolean isVocab(final String graphUrl) {
        // Null only when createVocabList failed; that failure is logged once, and after it every
        // call throws.
        if (PACKAGED_VOCABS == null) {
            throw new IllegalStateException("Unable to determine vocabularies");
        }
        // Exact, case-sensitive comparison against each collected URL in turn.
        return PACKAGED_VOCABS.contains(graphUrl);
    }

    /**
     * Computed once when the class initialises and never reassigned.
     */
    private final static List<String> PACKAGED_VOCABS = createVocabList();

    /**
     * Collects the URLs of the packaged vocabularies by registering them into a fake store.
     */
    private static final List<String> createVocabList()
    {
        final Store store = new Store();
        try {
            // Registration writes each packaged vocabulary into the store; any exception it
            // throws, including UnsupportedOperationException from the store, is handled below.
            VocabularyUtil.registerVocabularies(store, new TaskController());
        } catch (final Exception e) {
            logger.error("Unable to determine vocabularies", e);
            // Returns null rather than an empty list, so isVocab can tell a failed lookup apart
            // from an empty vocabulary set.
            return null;
        }
        // Copies the URLs into a copy-on-write list so that threads can read it without locking;
        // the Store and its ArrayList are not kept.
        return new CopyOnWriteArrayList<String>(store.list);
    }

}
