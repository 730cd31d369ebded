/*
 * Holds the enabled flag shared by schedule types and builds their JSON form: toJson writes the
 * enabled flag and the type name, then hands the same object to the subclass hook to add its own
 * fields. Static helpers read optional integer and boolean fields, falling back to a default when
 * the key is absent.
 */
package com.ibm.team.integration.lqe.lib.history.schedule;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public abstract class AbstractSchedule implements ISchedule
{
  private final boolean enabled;
  
  private static final String ENABLED = "enabled";

  public AbstractSchedule(JSONObject json) throws JSONException
  {
    this.enabled = getBoolean(json, ENABLED, false);
  }

  public AbstractSchedule(boolean enabled)
  {
    this.enabled = enabled;
  }

  public boolean enabled()
  {
    return this.enabled;
  }

  public JSONObject toJson() throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put(ENABLED, this.enabled);
    json.put(SCHEDULE_TYPE, getType());
    toJson(json);
    return json;
  }

  protected abstract void toJson(JSONObject json) throws JSONException;
  protected abstract String getType();

  /**
   * Accepts either a JSON number or a numeric string, so "7" and 7 both give 7; a non-numeric
   * string such as "x" surfaces as a JSONException carrying the HTML-escaped parse message.
   */
  protected static Integer getInteger(JSONObject json, String key, Integer defaultValue) throws JSONException
  {
    try
    {
      if (!json.containsKey(key))
        return defaultValue;
      return json.get(key) instanceof String 
          ? Integer.parseInt((String)json.get(key))
          : json.getInt(key);
    }
    catch (NumberFormatException e)
    {
      throw new JSONException(StringEscapeUtils.escapeHtml4(e.getMessage()));
    }
  }

  protected static Boolean getBoolean(JSONObject json, String key, Boolean defaultValue) throws JSONException
  {
    if (!json.containsKey(key)) return defaultValue;
    return json.getBoolean(key);
  }
}
