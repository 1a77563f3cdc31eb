package org.zalreria.nasimekaramat.the_most_like;

import org.zalreria.nasimekaramat.the_most_visit.TheMostVisitFragment;

/**
 * The most liked news.
 */
public class TheMostLikeFragment extends TheMostVisitFragment {

    @Override
    protected String endpoint() {
        return "news/most_liked";
    }
}
