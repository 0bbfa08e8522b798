/**
 * Makes every parameter in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.norvaren.shaded.okio;

import javax.annotation.ParametersAreNonnullByDefault;
