/*
 * Computes the difference between two versions of one graph's artifact, split by subject into
 * three groups: subjects found only in the current artifact, subjects found only in the new one,
 * and subjects found in both whose predicates or values differ. The constructor does all the work
 * once and stores the results in three final fields, and the getters only hand them back. A
 * SubjectDelta describes each subject that is removed or changed. It keeps typed predicates,
 * treated as properties, apart from untyped ones, treated as edges, and holds PredicateDelta value
 * lists. SubjectDelta also inverts its edge changes into EdgeOperations keyed by target URL.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ArtifactDelta {

    /**
     * Subjects to be removed from the current artifact.
     */
    private final Map<String, SubjectDelta> subjectsToRemove;
    /**
     * Subjects to be added to the current artifact.
     */
    private final Set<String> subjectsToAdd;
    /**
     * Subjects to have changes applied.
     */
    private final Map<String, SubjectDelta> subjectsWithChanges;

    /**
     * Builds the delta in two passes over sets of subject URLs. All set arithmetic uses Linked
     * collections, so results keep the iteration order of the artifacts' own subject and predicate
     * URL collections. Arguments are checked first, so a null artifact or a graph URL mismatch
     * fails with IllegalArgumentException before any field is set.
     */
    ArtifactDelta(Artifact newArtifact, Artifact currentArtifact) {
        validateArguments(newArtifact, currentArtifact);

        // The new artifact's graph URL is used to look up subjects in both artifacts. This is
        // sound only because validateArguments has already proven that the two graph URLs are
        // equal.
        String graphUrl = newArtifact.getGraphUrl();

        // remove subjects we do not keep
        {
            // compute the subjects that need to be removed
            Set<String> subjectUrlsToRemove = new LinkedHashSet<>(currentArtifact.getSubjectUrls());
            // Set difference, current minus new: for current {s1, s2} and new {s2, s3} this leaves
            // {s1}.
            subjectUrlsToRemove.removeAll(newArtifact.getSubjectUrls());

            // prepare subjects to be removed including the predicates to be removed
            subjectsToRemove = new LinkedHashMap<>(subjectUrlsToRemove.size());
            for (String subjectUrl : subjectUrlsToRemove) {
                Artifact.Subject currentSubject = currentArtifact.getSubject(graphUrl, subjectUrl);

                // Every predicate of a dropped subject has to go, so all of its predicate URLs are
                // taken rather than a difference.
                Set<String> predicatestoRemove = new LinkedHashSet<>(currentSubject.getPredicateUrls());

                Map<String, PredicateDelta> predicatesWithEdgesToRemove = new LinkedHashMap<>(predicatestoRemove.size());
                Set<String> predicatesWithPropertiesToRemove = new LinkedHashSet<>(predicatestoRemove.size());
                for (String url: predicatestoRemove) {
                    Artifact.Predicate predicate = currentSubject.getPredicate(url);
                    // A null type marks an edge predicate, and its full value list is recorded so
                    // each link can be removed. A typed predicate is a property and is removed by
                    // URL alone, without its values.
                    if (predicate.getType() == null) {
                        predicatesWithEdgesToRemove.put(url, new PredicateDelta(predicate.getValues(), Collections.emptyList()));
                    } else {
                        predicatesWithPropertiesToRemove.add(url);
                    }
                }

                // The delta for a removed subject fills only the two removal slots; the add and
                // change slots get immutable empty collections.
                subjectsToRemove.put(subjectUrl, new SubjectDelta(predicatesWithPropertiesToRemove,
                                                                  Collections.emptySet(),
                                                                  predicatesWithEdgesToRemove,
                                                                  Collections.emptyMap(),
                                                                  Collections.emptyMap(),
                                                                  Collections.emptyMap()));
            }
        }

        // add subjects we are going to keep
        {
            // compute subjects that need to be added
            subjectsToAdd = new LinkedHashSet<>(newArtifact.getSubjectUrls());
            // Subjects that exist only in the new artifact are recorded by URL alone, with no
            // SubjectDelta: for current {s1, s2} and new {s2, s3} this gives {s3}.
            subjectsToAdd.removeAll(currentArtifact.getSubjectUrls());
            
            // compute the intersection of the two artifacts
            Set<String> intersectingSubjects = new LinkedHashSet<>(newArtifact.getSubjectUrls());
            // Intersection: for current {s1, s2} and new {s2, s3} this is {s2}, the only subject
            // compared predicate by predicate.
            intersectingSubjects.retainAll(currentArtifact.getSubjectUrls());

            // now compute the changes
            subjectsWithChanges = new LinkedHashMap<>(intersectingSubjects.size());
            for (String subjectUrl : intersectingSubjects) {
                // lookup subjects
                Artifact.Subject newSubject = newArtifact.getSubject(graphUrl, subjectUrl);
                Artifact.Subject currentSubject = currentArtifact.getSubject(graphUrl, subjectUrl);

                // compute predicates to remove
                Set<String> predicatestoRemove = new LinkedHashSet<>(currentSubject.getPredicateUrls());
                // Predicates are split into removed, added and shared sets the same way as
                // subjects, within the single subject being compared.
                predicatestoRemove.removeAll(newSubject.getPredicateUrls());

                // compute predicates to add
                Set<String> predicatestoAdd = new LinkedHashSet<>(newSubject.getPredicateUrls());
                predicatestoAdd.removeAll(currentSubject.getPredicateUrls());

                // compute the intersection of predicates
                Set<String> intersectingPredicates = new LinkedHashSet<>(newSubject.getPredicateUrls());
                intersectingPredicates.retainAll(currentSubject.getPredicateUrls());

                // compute the value changes if any
                if (!predicatestoRemove.isEmpty() || !predicatestoAdd.isEmpty() || !intersectingPredicates.isEmpty()) {
                    Map<String, PredicateDelta> predicatesWithEdgesToRemove = new LinkedHashMap<>(predicatestoRemove.size());
                    Set<String> predicatesWithPropertiesToRemove = new LinkedHashSet<>(predicatestoRemove.size());
                    // Uses the same edge/property split as for removed subjects, and the kind is
                    // taken from the current predicate's type.
                    for (String url: predicatestoRemove) {
                        Artifact.Predicate predicate = currentSubject.getPredicate(url);
                        if (predicate.getType() == null) {
                            predicatesWithEdgesToRemove.put(url, new PredicateDelta(predicate.getValues(), Collections.emptyList()));
                        } else {
                            predicatesWithPropertiesToRemove.add(url);
                        }
                    }

                    Map<String, PredicateDelta> predicatesWithEdgesToAdd = new LinkedHashMap<>(predicatestoAdd.size());
                    Set<String> predicatesWithPropertiesToAdd = new LinkedHashSet<>(predicatestoAdd.size());
                    // For added predicates the kind comes from the new predicate. Edges keep their
                    // full value list as additions, and properties are recorded by URL only.
                    for (String url: predicatestoAdd) {
                        Artifact.Predicate predicate = newSubject.getPredicate(url);
                        if (predicate.getType() == null) {
                            predicatesWithEdgesToAdd.put(url, new PredicateDelta(Collections.emptyList(), predicate.getValues()));
                        } else {
                            predicatesWithPropertiesToAdd.add(url);
                        }
                    }

                    Map<String, PredicateDelta> predicatesWithEdgesToChange = new LinkedHashMap<>(intersectingPredicates.size());
                    Map<String, PredicateDelta> predicatesWithPropertiesToChange = new LinkedHashMap<>(intersectingPredicates.size());
                    for (String url: intersectingPredicates) {
                        // compute values to remove and to add
                        Artifact.Predicate newPredicate = newSubject.getPredicate(url);
                        Artifact.Predicate currentPredicate = currentSubject.getPredicate(url);

                        // List.removeAll drops every occurrence of each value found in the other
                        // list, using Artifact.Value equality, so duplicates cancel whatever their
                        // count. For example, current [a, a, b] against new [a] gives
                        // valuesToRemove [b] and valuesToAdd [].
                        List<Artifact.Value> valuesToRemove = new LinkedList<>(currentPredicate.getValues());
                        valuesToRemove.removeAll(newPredicate.getValues());

                        List<Artifact.Value> valuesToAdd = new LinkedList<>(newPredicate.getValues());
                        valuesToAdd.removeAll(currentPredicate.getValues());

                        // compute value changes if any
                        if (!valuesToRemove.isEmpty() || !valuesToAdd.isEmpty()) {
                            // The two sides are classified separately because a predicate may be
                            // untyped in one artifact and typed in the other. For example, current
                            // untyped [A, B] and new typed [B, C] give valuesToRemove [A] and
                            // valuesToAdd [C]. The URL then lands in both maps: an edge change
                            // removing A and a property change adding C.
                            List<Artifact.Value> newEdgesToAdd = Collections.emptyList();
                            List<Artifact.Value> newPropsToAdd = Collections.emptyList();
                            if (newPredicate.getType() == null) {
                                newEdgesToAdd = valuesToAdd;
                            } else {
                                newPropsToAdd = valuesToAdd;
                            }

                            List<Artifact.Value> currentEdgesToRemove = Collections.emptyList();
                            List<Artifact.Value> currentPropsToRemove = Collections.emptyList();
                            if (currentPredicate.getType() == null) {
                                currentEdgesToRemove = valuesToRemove;
                            } else {
                                currentPropsToRemove = valuesToRemove;
                            }

                            // Each map gets an entry only when its own side has content, so a pure
                            // edge change leaves no property entry, and the reverse holds too.
                            if (!newEdgesToAdd.isEmpty() || !currentEdgesToRemove.isEmpty()) {
                                predicatesWithEdgesToChange.put(url, new PredicateDelta(currentEdgesToRemove, newEdgesToAdd));
                            }

                            if (!newPropsToAdd.isEmpty() || !currentPropsToRemove.isEmpty()) {
                                predicatesWithPropertiesToChange.put(url, new PredicateDelta(currentPropsToRemove, newPropsToAdd));
                            }
                        }
                    }

                    // only add the subject if it has something to change
                    if (!(predicatesWithPropertiesToRemove.isEmpty() && predicatesWithPropertiesToAdd.isEmpty()
                          && predicatesWithEdgesToRemove.isEmpty() && predicatesWithEdgesToAdd.isEmpty()
                          && predicatesWithPropertiesToChange.isEmpty() && predicatesWithEdgesToChange.isEmpty())) {
                        // The six collections are passed as they are, not copied, and become the
                        // SubjectDelta's fields. Subjects whose predicates and values all match
                        // are left out of subjectsWithChanges.
                        subjectsWithChanges.put(subjectUrl, new SubjectDelta(predicatesWithPropertiesToRemove,
                                                                             predicatesWithPropertiesToAdd,
                                                                             predicatesWithEdgesToRemove,
                                                                             predicatesWithEdgesToAdd,
                                                                             predicatesWithPropertiesToChange,
                                                                             predicatesWithEdgesToChange));
                    }
                }
            }
        }
    }

    /**
     * Checks run in this order, each throwing IllegalArgumentException with its own message: both
     * artifacts non-null, each graph URL non-null and non-empty, then the two graph URLs equal by
     * String.equals.
     */
    private static void validateArguments(Artifact newArtifact, Artifact currentArtifact) {
        if (newArtifact == null) {
            throw new IllegalArgumentException("new artifact can not be null");
        }
        if (currentArtifact == null) {
            throw new IllegalArgumentException("current artifact can not be null");
        }
        String newGraph = newArtifact.getGraphUrl();
        if (newGraph == null || newGraph.isEmpty()) {
            throw new IllegalArgumentException("new artifact graph url can not be null or empty");
        }
        String currGraph = currentArtifact.getGraphUrl();
        if (currGraph == null || currGraph.isEmpty()) {
            throw new IllegalArgumentException("current artifact graph url can not be null or empty");
        }
        if (!newGraph.equals(currGraph)) {
            throw new IllegalArgumentException("The artifacts being compared must have the same graph url");
        }
    }

    /**
     * Returns the map held by this object itself, keyed by subject URL in the current artifact's
     * order. Each value lists typed predicate URLs to delete and untyped predicates with the
     * values to unlink.
     */
    Map<String, SubjectDelta> getSubjectsToRemove() {
        return subjectsToRemove;
    }

    /**
     * Only URLs are kept here; the content of each added subject stays in the new artifact.
     */
    Set<String> getSubjectsToAdd() {
        return subjectsToAdd;
    }

    /**
     * Holds only subjects present in both artifacts that have at least one predicate or value
     * difference.
     */
    Map<String, SubjectDelta> getSubjectsToChange() {
        return subjectsWithChanges;
    }

    /**
     * Change set for one subject. The property collections hold typed predicates and the edge
     * collections hold untyped ones, as sorted by the ArtifactDelta constructor. Removes and adds
     * are whole predicates that exist on one side only; changes are predicates that exist on both
     * sides with differing values.
     */
    static final class SubjectDelta {

        final Set<String> predicatesWithPropertyRemoves;
        final Set<String> predicatesWithPropertyAdds;
        final Map<String, PredicateDelta> predicatesWithEdgeRemoves;
        final Map<String, PredicateDelta> predicatesWithEdgeAdds;
        final Map<String, PredicateDelta> predicatesWithPropertyChanges;
        final Map<String, PredicateDelta> predicatesWithEdgeChanges;
        /**
         * Index from edge target URL to the predicate URLs whose link to that target is added or
         * removed. It is derived from the three edge maps at construction.
         */
        Map<String, EdgeOperations> allEdgeTargets;

        private SubjectDelta(
                Set<String> predicatesWithPropertyRemoves,
                Set<String> predicatesWithPropertyAdds,
                Map<String, PredicateDelta> predicatesWithEdgeRemoves,
                Map<String, PredicateDelta> predicatesWithEdgeAdds,
                Map<String, PredicateDelta> predicatesWithPropertyChanges,
                Map<String, PredicateDelta> predicatesWithEdgeChanges) {
            this.predicatesWithPropertyRemoves = predicatesWithPropertyRemoves;
            this.predicatesWithPropertyAdds = predicatesWithPropertyAdds;
            this.predicatesWithEdgeRemoves = predicatesWithEdgeRemoves;
            this.predicatesWithEdgeAdds = predicatesWithEdgeAdds;
            this.predicatesWithPropertyChanges = predicatesWithPropertyChanges;
            this.predicatesWithEdgeChanges = predicatesWithEdgeChanges;
            // Has to run after the six assignments above, because computeAllEdgeTargets reads the
            // edge maps. If it ran earlier, it would read null fields.
            this.allEdgeTargets = computeAllEdgeTargets();
        }

        /**
         * True if any of the three property collections has an entry; edge collections play no
         * part.
         */
        boolean hasPropertyDeltas() {
            if (predicatesWithPropertyRemoves.isEmpty() && predicatesWithPropertyAdds.isEmpty()
                    && predicatesWithPropertyChanges.isEmpty()) {
                return false;
            }
            return true;
        }

        boolean hasEdgeDeltas() {
            if (predicatesWithEdgeRemoves.isEmpty() && predicatesWithEdgeAdds.isEmpty()
                    && predicatesWithEdgeChanges.isEmpty()) {
                return false;
            }
            return true;
        }

        /**
         * Inverts the edge deltas. Each value whose object is a String is taken as a target URL,
         * and the predicate URL is appended to that target's remove or add list; values with
         * non-String objects are skipped. For example, edge adds {p: add [T]} and edge changes {q:
         * remove [T]} give {T: add [p], remove [q]}.
         */
        Map<String, EdgeOperations> computeAllEdgeTargets() {
            // A HashMap returns targets in no fixed order. The lists inside each EdgeOperations
            // keep insertion order: whole-predicate removes, then adds, then changes.
            Map<String, EdgeOperations> allEdgeTargets = new HashMap<>();

            for (Map.Entry<String, PredicateDelta> entry : predicatesWithEdgeRemoves.entrySet()) {
                String predicateUrl = entry.getKey();
                PredicateDelta delta = entry.getValue();
                for (Artifact.Value value : delta.valuesToRemove) {
                    Object object = value.getObject();
                    if (object instanceof String) {
                        String targetUrl = (String)object;
                        // computeIfAbsent creates a target's entry the first time that target is
                        // seen. The lists are LinkedLists, not sets, so a predicate that reaches
                        // the same target twice is appended twice.
                        allEdgeTargets.computeIfAbsent(targetUrl, v -> new EdgeOperations()).removePredicateUrls.add(predicateUrl);
                    }
                }
            }

            for (Map.Entry<String, PredicateDelta> entry : predicatesWithEdgeAdds.entrySet()) {
                String predicateUrl = entry.getKey();
                PredicateDelta delta = entry.getValue();
                for (Artifact.Value value : delta.valuesToAdd) {
                    Object object = value.getObject();
                    if (object instanceof String) {
                        String targetUrl = (String)object;
                        allEdgeTargets.computeIfAbsent(targetUrl, v -> new EdgeOperations()).addPredicateUrls.add(predicateUrl);
                    }
                }
            }

            for (Map.Entry<String, PredicateDelta> entry : predicatesWithEdgeChanges.entrySet()) {
                String predicateUrl = entry.getKey();
                PredicateDelta delta = entry.getValue();
                // For changed edges, additions are recorded before removals. That order shows up
                // in the lists and so affects EdgeOperations equality.
                for (Artifact.Value value : delta.valuesToAdd) {
                    Object object = value.getObject();
                    if (object instanceof String) {
                        String targetUrl = (String)object;
                        allEdgeTargets.computeIfAbsent(targetUrl, v -> new EdgeOperations()).addPredicateUrls.add(predicateUrl);
                    }
                }
                for (Artifact.Value value : delta.valuesToRemove) {
                    Object object = value.getObject();
                    if (object instanceof String) {
                        String targetUrl = (String)object;
                        allEdgeTargets.computeIfAbsent(targetUrl, v -> new EdgeOperations()).removePredicateUrls.add(predicateUrl);
                    }
                }
            }

            return allEdgeTargets;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // hashCode and equals cover all seven fields, including the derived allEdgeTargets.
            // Map and Set equality ignores iteration order, but the value lists inside each
            // PredicateDelta are compared in order.
            result = prime * result + ((allEdgeTargets == null) ? 0 : allEdgeTargets.hashCode());
            result = prime * result + ((predicatesWithEdgeAdds == null) ? 0 : predicatesWithEdgeAdds.hashCode());
            result = prime * result + ((predicatesWithEdgeChanges == null) ? 0 : predicatesWithEdgeChanges.hashCode());
            result = prime * result + ((predicatesWithEdgeRemoves == null) ? 0 : predicatesWithEdgeRemoves.hashCode());
            result = prime * result + ((predicatesWithPropertyAdds == null) ? 0 : predicatesWithPropertyAdds.hashCode());
            result = prime * result + ((predicatesWithPropertyChanges == null) ? 0 : predicatesWithPropertyChanges.hashCode());
            result = prime * result + ((predicatesWithPropertyRemoves == null) ? 0 : predicatesWithPropertyRemoves.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            // Fields are compared one by one with null-tolerant checks; the first mismatch returns
            // false.
            SubjectDelta other = (SubjectDelta)obj;
            if (allEdgeTargets == null) {
                if (other.allEdgeTargets != null) {
                    return false;
                }
            } else if (!allEdgeTargets.equals(other.allEdgeTargets)) {
                return false;
            }
            if (predicatesWithEdgeAdds == null) {
                if (other.predicatesWithEdgeAdds != null) {
                    return false;
                }
            } else if (!predicatesWithEdgeAdds.equals(other.predicatesWithEdgeAdds)) {
                return false;
            }
            if (predicatesWithEdgeChanges == null) {
                if (other.predicatesWithEdgeChanges != null) {
                    return false;
                }
            } else if (!predicatesWithEdgeChanges.equals(other.predicatesWithEdgeChanges)) {
                return false;
            }
            if (predicatesWithEdgeRemoves == null) {
                if (other.predicatesWithEdgeRemoves != null) {
                    return false;
                }
            } else if (!predicatesWithEdgeRemoves.equals(other.predicatesWithEdgeRemoves)) {
                return false;
            }
            if (predicatesWithPropertyAdds == null) {
                if (other.predicatesWithPropertyAdds != null) {
                    return false;
                }
            } else if (!predicatesWithPropertyAdds.equals(other.predicatesWithPropertyAdds)) {
                return false;
            }
            if (predicatesWithPropertyChanges == null) {
                if (other.predicatesWithPropertyChanges != null) {
                    return false;
                }
            } else if (!predicatesWithPropertyChanges.equals(other.predicatesWithPropertyChanges)) {
                return false;
            }
            if (predicatesWithPropertyRemoves == null) {
                if (other.predicatesWithPropertyRemoves != null) {
                    return false;
                }
            } else if (!predicatesWithPropertyRemoves.equals(other.predicatesWithPropertyRemoves)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Removed and added values for one predicate. For a whole-predicate remove or add, the unused
     * side is an immutable empty list.
     */
    static final class PredicateDelta {

        /**
         * The lists are stored as passed. For changed predicates they are LinkedLists built in the
         * ArtifactDelta constructor; otherwise they are the list returned by the predicate's
         * getValues().
         */
        final List<Artifact.Value> valuesToRemove;
        final List<Artifact.Value> valuesToAdd;

        PredicateDelta(List<Artifact.Value> valuesToRemove, List<Artifact.Value> valuesToAdd) {
            this.valuesToRemove = valuesToRemove;
            this.valuesToAdd = valuesToAdd;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // List.hashCode and List.equals are order-sensitive, so the same values in a different
            // order make two deltas unequal.
            result = prime * result + ((valuesToAdd == null) ? 0 : valuesToAdd.hashCode());
            result = prime * result + ((valuesToRemove == null) ? 0 : valuesToRemove.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            PredicateDelta other = (PredicateDelta)obj;
            if (valuesToAdd == null) {
                if (other.valuesToAdd != null) {
                    return false;
                }
            } else if (!valuesToAdd.equals(other.valuesToAdd)) {
                return false;
            }
            if (valuesToRemove == null) {
                if (other.valuesToRemove != null) {
                    return false;
                }
            } else if (!valuesToRemove.equals(other.valuesToRemove)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Per-target record of the predicate URLs whose link to that target is removed or added.
     * Entries are created empty by computeAllEdgeTargets and filled in place.
     */
    static final class EdgeOperations {

        final List<String> removePredicateUrls = new LinkedList<>();
        final List<String> addPredicateUrls = new LinkedList<>();

        EdgeOperations() {
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Both lists are compared with List.equals, so the order of predicate URLs matters.
            result = prime * result + ((addPredicateUrls == null) ? 0 : addPredicateUrls.hashCode());
            result = prime * result + ((removePredicateUrls == null) ? 0 : removePredicateUrls.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            EdgeOperations other = (EdgeOperations)obj;
            if (addPredicateUrls == null) {
                if (other.addPredicateUrls != null) {
                    return false;
                }
            } else if (!addPredicateUrls.equals(other.addPredicateUrls)) {
                return false;
            }
            if (removePredicateUrls == null) {
                if (other.removePredicateUrls != null) {
                    return false;
                }
            } else if (!removePredicateUrls.equals(other.removePredicateUrls)) {
                return false;
            }
            return true;
        }
    }
}
