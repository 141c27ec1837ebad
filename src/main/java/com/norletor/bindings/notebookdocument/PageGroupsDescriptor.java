package com.norletor.bindings.notebookdocument;

import java.util.ArrayList;

/**
 * Structure with information about number of pages per group and title for each group
 */
public class PageGroupsDescriptor
{
    /**
     * Parallel lists. Index i in both lists describes the same group, and addDescription keeps
     * them the same length.
     */
    private ArrayList< Integer > _pageGroupCount;
    private ArrayList< String > _pageGroupTitles;

    public PageGroupsDescriptor()
    {
        _pageGroupCount = new ArrayList< Integer >();
        _pageGroupTitles = new ArrayList< String >();
    }

    /**
     * Add information about new group
     *
     * @param pageCount number of pages in new group
     * @param groupTitle title of new group
     */
    public void addDescription(
            int pageCount,
            String groupTitle )
    {
        _pageGroupCount.add( pageCount );
        _pageGroupTitles.add( groupTitle );
    }

    public int getPageGroupCount()
    {
        return _pageGroupCount.size();
    }

    public int getPageCountInGroup(
            int groupIndex )
    {
        // An index outside 0..getPageGroupCount()-1 throws IndexOutOfBoundsException.
        return _pageGroupCount.get(groupIndex);
    }

    public String getGroupTitle(
            int groupIndex )
    {
        return _pageGroupTitles.get( groupIndex );
    }
}
