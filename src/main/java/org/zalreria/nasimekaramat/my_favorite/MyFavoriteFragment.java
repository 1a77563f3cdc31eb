package org.zalreria.nasimekaramat.my_favorite;

import org.zalreria.nasimekaramat.the_most_visit.TheMostVisitFragment;

/**
 * The signed-in user's favourite news.
 */
public class MyFavoriteFragment extends TheMostVisitFragment {

    @Override
    protected String endpoint() {
        return "news/favorites";
    }
}
