package com.ibm.team.integration.lqe.lib.dataset.configurations;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingHashMap;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIter;
import com.hp.hpl.jena.sparql.pfunction.PropFuncArg;
import com.hp.hpl.jena.sparql.pfunction.PropFuncArgType;
import com.hp.hpl.jena.sparql.pfunction.PropertyFunctionEval;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A {@link PropertyFunction} implementation for Selections.
 * Usage: an URI bound to this property function indicates the result set
 * of Selections an object instance belongs to, or that a Selections artifact
 * has selected.
 */
public class RemoteSelectionsFunctionEval extends PropertyFunctionEval
{

	/**
	 * All lookups go through this provider when the query executes. Nothing is cached in this
	 * object.
	 */
	private IConfigurationsProvider configDataProvider;

	public RemoteSelectionsFunctionEval(IConfigurationsProvider configDataProvider)
	{
		// Subject and object must each be a single node. List arguments are rejected.
		super(PropFuncArgType.PF_ARG_SINGLE, PropFuncArgType.PF_ARG_SINGLE);
		this.configDataProvider = configDataProvider;
	}

	/**
	 * Delegates to the superclass.
	 *
	 * @param argSubject
	 * @param predicate
	 * @param argObject
	 */
	@Override
	public void build(PropFuncArg argSubject, Node predicate, PropFuncArg argObject,
			ExecutionContext context)
	{
		super.build(argSubject, predicate, argObject, context);
	}

	/**
	 * Execute this property function.
	 * Both subject and object may be URIs and/or variables.
	 * A URI subject represents a Selections resource.
	 * A URI object represents a versioned resource.
	 * A variable subject must be bound to a Selections resource, if it is bound.
	 * A variable object must bind to a versioned resource, if it is bound.
	 * <ul>
	 * <li> <em>Subject is a URI, object is a URI</em>: Return the binding if the
	 * versioned resource object is selected by the Selections resource subject.
     * <li> <em>Subject is a URI, object is a variable</em>: Return bindings to
     * all of the versioned resources object selected by the Selections resource subject.
     * <li> <em>Subject is a variable, object is a URI</em>: Return bindings to
     * all the Selections resources that select the versioned resource object.
     * <li> <em>Subject is a variable, object is a variable</em>: Return bindings
     * to all of the versioned resources object selected by all of the Selections subject.
	 * </ul>
	 * @param binding
	 * @param argSubject
	 * @param predicate
	 * @param argObject
	 * @param context
	 * @return
	 */
    @Override
    public QueryIterator execEvaluated(Binding binding, PropFuncArg argSubject, Node predicate,
        PropFuncArg argObject, ExecutionContext context)
	{
        // All results are computed up front into this list. Argument kinds other than URI or
        // variable leave it empty. For a variable subject and a variable object, its size is the
        // total selects count over every Selections resource of every configuration.
        final List<SelectionsBinding> bindings = new ArrayList<SelectionsBinding>();
        // For the source data, both fields may be URIs or variables
        if (argSubject.getArg().isURI())
        {
            // subject is a URI -> it's a Selections URI
            final Set<String> selected = configDataProvider
                .getSelectsFromSelections(argSubject.getArg().getURI());
            if (argObject.getArg().isURI()) {
                // subject is a URI, object is also a URI.
                // -> true if object is selected by the subject
                if (selected.contains(argObject.getArg().getURI())) {
                    // true means: return the binding / the input data
                    bindings.add(new SelectionsBinding(binding, argSubject, argObject));
                }
            } else if (argObject.getArg().isVariable()) {
                // subject is a URI, object is a variable.
                // -> return bindings to the objects selected by the subject
                for (String curSelected : selected) {
                    // Only one value is passed, because a URI subject consumes none. It binds the
                    // object variable.
                    bindings.add(new SelectionsBinding(binding, argSubject, argObject, curSelected));
                }
            }
        } else if (argSubject.getArg().isVariable()) {
            // subject is a variable // object can be a URI or also a variable
            if (argObject.getArg().isURI()) {
                // subject is a variable, object is a URI.
                // -> return bindings to all of the Selections containing the object
                final Set<String> selected = configDataProvider.getSelectionsForSelect(argObject
                    .getArg()
                    .getURI());
                for (String selections : selected) {
                    // Here the single value binds the subject variable, because a URI object
                    // consumes none.
                    bindings.add(new SelectionsBinding(binding, argSubject, argObject, selections));
                }
            } else if (argObject.getArg().isVariable()) {
                // subject is a variable, object is also a variable.
                // -> return bindings to all objects selected by any
                // Selections resource
                for (Set<String> selectionUrls : configDataProvider
                    .getConfigurationToSelectionsMap()
                    .values())
                {
                    // A Selections URI shared by two configurations is visited once per
                    // configuration, so its bindings are emitted again each time.
                    for (String selections : selectionUrls) {
                        final Set<String> selected = configDataProvider
                            .getSelectsFromSelections(selections);
                        for (String curSelected : selected) {
                            // Selections comes before the selected URI, matching the constructor,
                            // which fills the subject variable first.
                            bindings.add(new SelectionsBinding(binding,
                                argSubject,
                                argObject,
                                selections,
                                curSelected));
                        }
                    }
                }
            }
        }

        return new SelectionsIterator(bindings, context);
	}

	/**
	 * This function emits a binding for all variables,
	 * in fact: maximum 2 (subject: Selections & object:
	 * versioned resource).
	 */
	class SelectionsBinding extends BindingHashMap
	{

        /**
         * Values are consumed in order: the subject variable first, then the object variable. URI
         * arguments take no value. Surplus values are ignored, and too few values throw
         * IllegalArgumentException. For example, two variables with the values (s, o) bind subject
         * to s and object to o.
         */
        public SelectionsBinding(Binding parent, PropFuncArg argSubject, PropFuncArg argObject,
            String... values) {
			super(parent);
            int valuesIndex = 0;
            if (argSubject.getArg().isVariable()) {
                if (values.length <= valuesIndex) {
                    throw new IllegalArgumentException(
                        "Subject is a variable, but no value was specified");
                }
                add((Var) argSubject.getArg(), NodeFactory.createURI(values[valuesIndex++]));
            }
            if (argObject.getArg().isVariable()) {
                if (values.length <= valuesIndex) {
                    throw new IllegalArgumentException(
                        "Object is a variable, but no value was specified");
                }
                add((Var) argObject.getArg(), NodeFactory.createURI(values[valuesIndex++]));
            }
		}

	}

	/**
	 * Implements the {@link QueryIterator} for the results.
	 */
	class SelectionsIterator extends QueryIter
	{

		final Iterator<SelectionsBinding> bindings;

		/**
		 * Creates an iterator over a copy of the given bindings.
		 *
		 * @param bindings
		 * @param execCxt
		 */
        public SelectionsIterator(List<SelectionsBinding> bindings, ExecutionContext execCxt) {
			super(execCxt);
            // Iterates over a copy, so later changes to the caller's list do not affect the
            // results.
            this.bindings = new ArrayList<SelectionsBinding>(bindings).iterator();
		}

		@Override
		protected boolean hasNextBinding()
		{
			return this.bindings.hasNext();
		}

		@Override
		protected Binding moveToNextBinding()
		{
			return bindings.next();
		}

		/**
		 * There is nothing to release, and a cancel request is ignored. Iteration always runs to
		 * the end of the precomputed list.
		 */
		@Override
		protected void closeIterator()
		{
			// do nothing
		}

		@Override
		protected void requestCancel()
		{
			// do nothing
		}

	}

}
