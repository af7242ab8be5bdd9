package coldfusion.license.ngl.profile.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The workflow part of a named-user poll response; nothing of it is read. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Workflow {
}
