/*
 * Supplies the inherited shape upgrade with a SPARQL query, read as UTF-8 from a classpath
 * resource that sits in this class's own package.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Minor upgrade to the combined resource shape.
 */
public class CombinedMinorShapeHandler extends AbstractResourceShapeHandler
{
    @Override
    protected String getShapeSelectSparql() throws UpgradeException
    {
        try
        {
            return IOUtils.toString(CombinedMinorShapeHandler.class.getResourceAsStream("CombinedMinorShapeHandler.sparql"), StandardCharsets.UTF_8); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            // The IOException is kept as the cause, so the upgrade stops with a localized message.
            throw new UpgradeException(Messages.getServerString("MinorResourceShapeHandler.errorLoadingSparql"), e); //$NON-NLS-1$
        }
    }
}
