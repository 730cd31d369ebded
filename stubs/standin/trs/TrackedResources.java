// Stand-in data provider: the resources of the TRS feed that TrsProviderServlet serves and their change events, in memory.
package standin.trs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFLanguages;

/**
 * The resources by id, each kept as the RDF text that was written and its syntax, and the change
 * log: one event per write, numbered from 1 in the order of the writes. Nothing is ever dropped
 * from the log, so the base at any past cutoff can be rebuilt by replaying it.
 */
final class TrackedResources {

    enum Kind { Creation, Modification, Deletion }

    static final class Event {
        final long order;
        final Kind kind;
        final String id;

        Event(long order, Kind kind, String id) {
            this.order = order;
            this.kind = kind;
            this.id = id;
        }
    }

    static final class Entry {
        final String text;
        final Lang lang;
        /** The order of the event that wrote this state; it is the resource's ETag. */
        final long version;

        Entry(String text, Lang lang, long version) {
            this.text = text;
            this.lang = lang;
            this.version = version;
        }
    }

    private final Map<String, Entry> resources = new HashMap<String, Entry>();
    private final List<Event> events = new ArrayList<Event>();

    /** Creates or replaces a resource and logs a Creation or a Modification. */
    synchronized Event put(String id, String text, Lang lang) {
        Event event = append(resources.containsKey(id) ? Kind.Modification : Kind.Creation, id);
        resources.put(id, new Entry(text, lang, event.order));
        return event;
    }

    /** Removes a resource and logs a Deletion; null when there is no such resource. */
    synchronized Event delete(String id) {
        if (resources.remove(id) == null) {
            return null;
        }
        return append(Kind.Deletion, id);
    }

    synchronized Entry get(String id) {
        return resources.get(id);
    }

    /** The order of the newest event, 0 while the log is empty. */
    synchronized long latest() {
        return events.size();
    }

    /** The events with an order from first to last, both included, newest first. */
    synchronized List<Event> events(long first, long last) {
        List<Event> list = new ArrayList<Event>();
        for (long order = Math.min(last, events.size()); order >= Math.max(first, 1); order--) {
            list.add(events.get((int) (order - 1)));
        }
        return list;
    }

    /** The ids of the resources that existed right after the event of the given order, oldest creation first. */
    synchronized List<String> membersAt(long cutoff) {
        Set<String> members = new LinkedHashSet<String>();
        for (int i = 0; i < cutoff && i < events.size(); i++) {
            Event event = events.get(i);
            if (event.kind == Kind.Creation) {
                members.add(event.id);
            } else if (event.kind == Kind.Deletion) {
                members.remove(event.id);
            }
        }
        return new ArrayList<String>(members);
    }

    /**
     * Creates one resource per RDF file of the folder, in the order of the file names; the id is
     * the file name without its extension, the syntax comes from the extension.
     */
    synchronized void load(File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("Not a folder: " + folder);
        }
        Arrays.sort(files);
        for (File file : files) {
            Lang lang = RDFLanguages.filenameToLang(file.getName());
            int dot = file.getName().lastIndexOf('.');
            if (file.isFile() && lang != null && dot > 0) {
                put(file.getName().substring(0, dot), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), lang);
            }
        }
    }

    private Event append(Kind kind, String id) {
        Event event = new Event(events.size() + 1, kind, id);
        events.add(event);
        return event;
    }
}
