package com.futuremind.recyclerviewfastscroll;

/**
 * Stand-in for the recyclerview fast-scroll library's SectionTitleProvider, which no reachable
 * registry serves: the bubble title a fast-scroller shows for an adapter position.
 */
public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
