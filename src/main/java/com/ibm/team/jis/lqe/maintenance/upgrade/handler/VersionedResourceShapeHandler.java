/*
 * Supplies the SPARQL query used by the shared resource shape upgrade logic, reading it as UTF-8
 * text from a classpath resource beside this class. A read failure becomes an UpgradeException.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class VersionedResourceShapeHandler extends AbstractResourceShapeHandler {

   @Override
   protected String getShapeSelectSparql() throws UpgradeException {
      try {
         return IOUtils.toString(VersionedResourceShapeHandler.class.getResourceAsStream(
            "VersionedResourceShapeHandler.sparql"), StandardCharsets.UTF_8);
      }
      catch (IOException e) {
         throw new UpgradeException(
            Messages.getServerString("MinorResourceShapeHandler.errorLoadingSparql"), e);
      }
   }

}
