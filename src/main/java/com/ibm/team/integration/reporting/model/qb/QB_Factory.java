package com.ibm.team.integration.reporting.model.qb;

import com.ibm.team.integration.reporting.model.beans.EndpointBean;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class QB_Factory
{
  // Concrete classes for query builder abstractions that are common to all
  // query languages, used when the subclass provides no concrete class.
  // The map key is the query builder abstraction base class.
  // This map is shared by all instances of this class, so use a static.
  private static Map<Class<?>, Class<?>> Common_classes = new HashMap<Class<?>, Class<?>>();

  private final QB_GlobalData globalData;


  private static Logger logger = Logger.getLogger(QB_Factory.class.getName());

  
  public QB_Factory(EndpointBean dataSource)
  {
    // WARNING - If any SPARQL QB classes are common (don't use LQE meta-model
    // classes directly), then they must be added to this table! No locking is
    // used, since duplicates are allowed and the definitions must all match...
    Common_classes.put(QB_Constant.class, QB_Constant.class);
    Common_classes.put(QB_GenericExpression.class, QB_GenericExpression.class);
    Common_classes.put(QB_GroupLogical.class, QB_GroupLogical.class);
    Common_classes.put(QB_GroupResource.class, QB_GroupResource.class);

    // Create empty global data for the context, and add self to it
    this.globalData = new QB_GlobalData();
    // The factory registers itself in the global data, keyed by QB_Factory.class.
    this.globalData.put(QB_Factory.class, this);

    // And the data source (query context is runtime global)
    this.globalData.put(EndpointBean.class, dataSource);
  }

  public QB_GlobalData getGlobalData()
  {
    return this.globalData;
  }

  protected abstract <T> Class<?> getConcreteClass(Class<T> abstractionClass);

  
  public <T> T createAbstractionInstance(Class<T> abstractionClass)
  {
    T qb_instance = null;

    // A null abstraction class returns null without logging.
    if (null != abstractionClass)
    {
      // A class returned by the subclass takes precedence over the common table.
      Class<?> concreteClass = getConcreteClass(abstractionClass);
      if (null == concreteClass)
        concreteClass = Common_classes.get(abstractionClass);

      // The assignability check is what makes the unchecked cast to T below hold.
      if (null != concreteClass && abstractionClass.isAssignableFrom(concreteClass))
        try
        {
          // Use concrete implementation ctor that includes global data
          Constructor<?> qbConstructor = concreteClass.getConstructor(QB_GlobalData.class);

          QB_Base concreteInstance = (QB_Base ) (qbConstructor.newInstance(getGlobalData()));
          qb_instance = (T) concreteInstance;
        }
        catch (Exception e)
        {
          logger.error("Cannot instantiate concrete QB class: " + concreteClass.getSimpleName(), e);
          qb_instance = null;
        }
      else
      {
        // Log an error message
        String msg = "Cannot find a concrete QB class for abstraction class: "
                + abstractionClass.getSimpleName();
        if (null != concreteClass)
          msg += " - Concrete class: " + concreteClass.getSimpleName()
                  + " is not a subclass of the abstraction class.";

        logger.error(msg);
      }
    }

    return qb_instance;
  }
}
