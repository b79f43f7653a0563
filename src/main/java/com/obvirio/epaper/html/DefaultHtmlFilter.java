/*
 * Rewrites an article's HTML for display by handling image tags first and then anchor tags.
 * doFilterImg swaps each image's block_id attribute for a src built from imageBaseUrl, records the
 * id in mResources and shrinks the width and height to fit the screen while keeping the aspect
 * ratio. doFilterA passes each anchor element to XebUtil, which builds an interaction link. init
 * must run before filter, because it sets the HTML, the base URL, the screen size and a fresh
 * resource list.
 */
package com.obvirio.epaper.html;

import com.obvirio.epaper.xeb.XebUtil;

import java.util.ArrayList;
import java.util.List;

public class DefaultHtmlFilter implements HtmlFilter
{
    private String imageBaseUrl;

    private String html;

    /**
     * Block ids of the images in tag order; init resets it, but filter does not, so a second
     * filter call adds the same ids again.
     */
    private List mResources;

    private int screenW;

    private int screenH;

    /**
     * 过滤<a>标签，将每个<a>标签转换为交互协议链接.
     */
    private String doFilterA(String html)
    {
        StringBuffer sb = new StringBuffer();

        int offset = 0;

        while (true)
        {
            // The trailing space in the search string keeps it from matching tags such as abbr
            // that only begin with "a".
            int start = html.indexOf("<a ", offset);

            if (start == -1)
            {
                break;

            }

            // The whole element, up to and including the closing tag, is handed to XebUtil as one
            // piece.
            int end = html.indexOf("</a>", start) + 4;

            sb.append(html.substring(offset, start));
            sb.append(XebUtil.buildInteractUrlProtocolFromHtml(html.substring(start, end)));

            offset = end;

        }

        sb.append(html.substring(offset, html.length()));

        return sb.toString();
    }

    /**
     * 过滤<img>标签，取得blockid记入资源列表，以imageBaseUrl生成src，并按屏幕尺寸缩放宽高.
     */
    private String doFilterImg(String html)
    {
        StringBuffer sb = new StringBuffer();

        int offset = 0;

        while (true)
        {
            int start = html.indexOf("<img", offset);

            if (start == -1)
            {
                break;

            }

            // A tag runs to the first "/>", so only self-closed image tags are treated as whole.
            int end = html.indexOf("/>", start) + 2;

            sb.append(html.substring(offset, start));
            String imgTag = html.substring(start, end);
            if (imgTag.length() > 0)
            {
                int imgStart = imgTag.indexOf("block_id=\"");
                String front = imgTag.substring(0, imgStart);
                // Dropping the block_id=" prefix turns block_id="57" into src=" + imageBaseUrl +
                // 57", so the id becomes the end of the image URL.
                String after = imgTag.substring(imgStart + 10);
                
                int blockIdStart = imgTag.indexOf("block_id=\"") + 10;
                int blockIdEnd = imgTag.indexOf("\"", blockIdStart);
                int blockId = Integer.parseInt(imgTag.substring(blockIdStart,blockIdEnd));
                mResources.add(blockId);
                String src = "src=\"" + imageBaseUrl + after;

                imgTag = front + src;

                int wIdx = imgTag.indexOf("width=\"") + 7;
                int wIdxEnd = imgTag.indexOf("\"", wIdx);
                int w = Integer.parseInt(imgTag.substring(wIdx, wIdxEnd));
                int hIdx = imgTag.indexOf("height=\"") + 8;
                int hIdxEnd = imgTag.indexOf("\"", hIdx);
                int h = Integer.parseInt(imgTag.substring(hIdx, hIdxEnd));
                
                if (w > screenW || h > screenH)
                {
                    int sw, sh;
                    // screenH / h > screenW / w 时按宽度缩放，否则按高度缩放
                    if (screenH * w > screenW * h)
                    {
                        sw = screenW;
                        sh = sw * h / w ;
                    }
                    else
                    {
                        sh = screenH;
                        sw = sh * w / h;
                    }
                    
                    String img = imgTag.substring(0, wIdx) + sw + imgTag.substring(wIdxEnd, imgTag.length());
                    // 宽度替换后位置可能改变，重新定位height
                    hIdx = img.indexOf("height=\"") + 8;
                    hIdxEnd = img.indexOf("\"", hIdx);
                    imgTag = img.substring(0, hIdx) + sh + img.substring(hIdxEnd, img.length());

                }
            }
            sb.append(imgTag);
            offset = end;

        }

        sb.append(html.substring(offset, html.length()));
        return sb.toString();
    }

    public List getResources()
    {
        return mResources;
    }

    public String filter(boolean showImg)
    {
        if (html == null)
        {
            return null;
        }
        // The images are rewritten before the anchors, so image tags inside an anchor are already
        // converted when XebUtil receives the anchor.
        String dest = doFilterA(doFilterImg(html));
        //所有img标签变为ximg标签
        if (showImg == false)
        {
            // Only tag names change; "img" in text and URLs stays.
            dest = dest.replaceAll("<img", "<ximg");
        } 
        return dest;
    }

    public void init(String html, String imgBaseUrl, int screenW, int screenH)
    {
        this.html = html;
        this.imageBaseUrl = imgBaseUrl;
        this.screenW = screenW;
        this.screenH = screenH;
        mResources = new ArrayList();
    }
}
