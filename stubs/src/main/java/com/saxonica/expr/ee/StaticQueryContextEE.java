// Stand-in for the commercial XQuery processor's enterprise-edition static query context. It is
// Saxon-HE's StaticQueryContext, which compiles the queries.
package com.saxonica.expr.ee;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.StaticQueryContext;

public class StaticQueryContextEE extends StaticQueryContext {

  public StaticQueryContextEE(Configuration config) {
    super(config);
  }
}
