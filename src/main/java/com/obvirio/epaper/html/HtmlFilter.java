/*
 * Contract for an HTML rewriter that is set up with init and then returns filtered markup and the
 * resource ids it collected.
 */
package com.obvirio.epaper.html;

import java.util.List;

public interface HtmlFilter
{
    /**
     * 过滤img与a标签，showImg为false时将img替换为ximg
     */
    public String filter(boolean showImg);

    public void init(String html, String imgUrl, int sw, int sh);
    
    public List getResources();

}
