// Stand-in for the host's entity-engine row; the stand-in host keeps its objects in memory and passes none.
package org.ofbiz.core.entity;

public class GenericValue {
}
