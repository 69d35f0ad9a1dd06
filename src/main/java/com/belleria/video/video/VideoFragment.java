/*
 * Hosts three tab pages in a ViewPager bound to a TabLayout: media at 0, workshop at 1 and artwork
 * at 2. It forwards updates from the activity to whichever page is live. TabPageAdapter records
 * each fragment it instantiates so the public update methods can reach it, and those methods skip
 * pages that are missing or detached. The page-change listener pauses the old page and resumes the
 * new one through FragmentStatus, sets the activity title and gives only the selected page an
 * options menu, with currentPosition carrying the selection between these calls. Tapping the first
 * tab more than ten times starts QueryDbVideoService twice, once to scan media and once for
 * FILE_TO_IMAGE.
 */
package com.belleria.video.video;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belleria.video.BaseFragment;
import com.belleria.video.MainActivity;
import com.belleria.video.R;
import com.belleria.video.data.FolderType;
import com.belleria.video.data.VideoItem;

/**
 * {@link Fragment} that contains {@link MediaFragment}, {@link WorkShopFragment} and {@link ArtWorkFragment}
 */
public class VideoFragment extends BaseFragment {

    /**
     * Page 2 is the artwork tab, used both as the first page shown and as the starting value of
     * currentPosition.
     */
    private final int INITIALIZE_PAGE = 2;//If CurrentPage setting here, it will use it as current page

    private Context mContext;

    /**
     * Taps on the first tab; the eleventh tap triggers the scan and resets it, and selecting the
     * workshop or artwork page also resets it.
     */
    private int scan_video_count = 0;
    private int export_db_count = 0;

    private View mView;

    //view
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private TabPageAdapter mAdapter;

    /**
     * Index of the page treated as active; -1 makes the resume and pause helpers return early, and
     * onCreate replaces it with INITIALIZE_PAGE.
     */
    private int currentPosition = -1;


    public VideoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment VideoFragment.
     */
    public static VideoFragment newInstance() {
        VideoFragment fragment = new VideoFragment();
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video;
    }

    /**
     * Set root layout (fragment_video.xml) by {@link BaseFragment}'s onCreateView().
     * Called when onCreateView().
     *
     * @param rootView           {@link BaseFragment}'s RootView is {@link #getLayoutId()} return value.
     * @param container          {@link BaseFragment}'s container.
     * @param savedInstanceState {@link BaseFragment}'s savedInstanceState.
     */
    @Override
    protected void initView(View rootView, ViewGroup container, Bundle savedInstanceState) {
        mView = rootView;
        configViews();
    }

    public int getCurrentPosition(){
        return currentPosition;
    }

    /**
     * Refreshes the page that shows the folder type's videos. Other folder types do nothing.
     */
    public void updateMedia(int folderType) {
        switch (folderType) {
            // This reads the page straight from the adapter without the null check that page()
            // gives, so the target page must already be instantiated.
            case FolderType.Media:
                ((MediaFragment) (mAdapter.getFragment(TabPageAdapter.POSITION_FRAGMENT_MEDIA))).updateData();
                break;
            case FolderType.ArtWork:
                ((ArtWorkFragment) (mAdapter.getFragment(TabPageAdapter.POSITION_FRAGMENT_ARTWORK))).updateData();
                break;
            default:

        }
    }

    /**
     * Each page fragment must implement this, because the resume and pause helpers cast whatever
     * the adapter recorded to FragmentStatus.
     */
    public interface FragmentStatus {
        void onResumeFragment();

        void onPauseFragment();
    }

    /**
     * A page not yet instantiated comes back null from the adapter and is skipped, so the first
     * onResume may resume nothing if the artwork page is not built yet.
     */
    private void onResumeFragment(int position) {
        if (position == -1) {
            return;
        }
        FragmentStatus fragmentStatus = ((FragmentStatus) mAdapter.getFragment(position));
        if (fragmentStatus != null) {
            fragmentStatus.onResumeFragment();
        }
    }

    /**
     * Public counterpart of the resume helper, also driven by onPause and by the page-change
     * listener with the outgoing position.
     */
    public void onPauseFragment(int position) {
        if (position == -1) {
            return;
        }
        FragmentStatus fragmentStatus = ((FragmentStatus) mAdapter.getFragment(position));
        if (fragmentStatus != null) {
            fragmentStatus.onPauseFragment();

        }
    }

    /**
     * The page at this position, or null while the pager has no adapter or has not made it yet.
     */
    private Fragment page(int position) {
        return mAdapter == null ? null : mAdapter.getFragment(position);
    }

    /**
     * When the artwork fragment is absent or detached nothing happens at all, not even the page
     * switch.
     */
    public void startToPlayVideo(){
        ArtWorkFragment fragment = (ArtWorkFragment) page(TabPageAdapter.POSITION_FRAGMENT_ARTWORK);
        // A page that is not created yet gets nothing.
        if(fragment != null && !fragment.isDetached()){
            mViewPager.setCurrentItem(TabPageAdapter.POSITION_FRAGMENT_ARTWORK);
            fragment.startToPlayVideo();
        }
    }
    public void updateArtWork(VideoItem videoItem) {
        ArtWorkFragment fragment = (ArtWorkFragment) page(TabPageAdapter.POSITION_FRAGMENT_ARTWORK);
        if(fragment != null && !fragment.isDetached()){
            fragment.insertVideoItem(videoItem);
        }
    }

    public void updateWorkShop() {
        WorkShopFragment fragment = (WorkShopFragment) page(TabPageAdapter.POSITION_FRAGMENT_WORKSHOP);
        if(fragment != null && !fragment.isDetached()){
            fragment.updateView();
        }
    }

    public void clearWorkShop() {
        WorkShopFragment fragment = (WorkShopFragment) page(TabPageAdapter.POSITION_FRAGMENT_WORKSHOP);
        if(fragment != null && !fragment.isDetached()){
            fragment.cleanData();
        }
    }

    /**
     * The media page adds the item for this id; the call is dropped when that page is not live.
     */
    public void InsertMediaWithVideoID(long videoID){
        MediaFragment fragment = (MediaFragment) page(TabPageAdapter.POSITION_FRAGMENT_MEDIA);
        if(fragment != null && !fragment.isDetached()){
            fragment.insertVideoItem(videoID);
        }
    }
    /**
     * Percent updates for a workshop page that is absent or detached are dropped, not queued.
     */
    public void updateTranscodingStatus(int percent){
        WorkShopFragment fragment = (WorkShopFragment) page(TabPageAdapter.POSITION_FRAGMENT_WORKSHOP);
        if(fragment == null || fragment.isDetached()) return;
        fragment.updateTranscodePercent(percent);
    }
    public void unLockWokeShopView(int percent){
        WorkShopFragment fragment = (WorkShopFragment) page(TabPageAdapter.POSITION_FRAGMENT_WORKSHOP);
        if(fragment == null || fragment.isDetached()) return;
        fragment.unLockView(percent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity serves as mContext for the intents, inflation and toasts below.
        mContext = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //currentPosition first initial at 2
        currentPosition = INITIALIZE_PAGE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the page at currentPosition, so only the selected page follows the host's resume
        // and pause.
        onResumeFragment(currentPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseFragment(currentPosition);
    }

    private void configViews() {
        initTabLayout();
    }

    /**
     * Counts taps and fires when the counter exceeds 10, then returns it to 0, so another eleven
     * taps are needed for the next run.
     */
    private View.OnClickListener mTabAllClipOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scan_video_count++;
            if (scan_video_count > 10) {
                scan_video_count = 0;
                scanVideo();
                timeLapseVideo();
                Toast.makeText(mContext, R.string.media_start_scan_file, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void initTabLayout() {

        mTabLayout = (TabLayout) mView.findViewById(R.id.tabLayout);
        mViewPager = (ViewPager) mView.findViewById(R.id.viewPager);

        // The tab count comes from main_tabs, but the three icon slots below are filled by index,
        // so that array must hold at least three entries.
        String[] tabStrings = getResources().getStringArray(R.array.main_tabs);

        int[] sourceImgIds = new int[tabStrings.length];
        // getIdentifier returns 0 when no drawable of that name exists.
        sourceImgIds[0] = getResources().getIdentifier("tab_menu_all_video_selector", "drawable", mContext.getPackageName());
        sourceImgIds[1] = getResources().getIdentifier("tab_menu_edit_selector", "drawable", mContext.getPackageName());
        sourceImgIds[2] = getResources().getIdentifier("tab_menu_myvideo_selector", "drawable", mContext.getPackageName());

        mAdapter = new TabPageAdapter(getChildFragmentManager(), tabStrings, sourceImgIds);
        mViewPager.setAdapter(mAdapter);//main_pages

        // A limit equal to the tab count keeps every page alive once built, which lets mFragments
        // fill up to the title count and makes isFragmentInitialized true.
        mViewPager.setOffscreenPageLimit(tabStrings.length);
        // setupWithViewPager rebuilds the tabs from the adapter titles, so the custom views have
        // to be set after this call.
        mTabLayout.setupWithViewPager(mViewPager);

        //To set tab bar's custom view
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(mAdapter.getTabView(mContext, i));
                // Only the first tab's container gets the tap-counting scan listener.
                if (i == 0 && tab.getCustomView() != null) {//Check if null. or NullPointException
                    ((View) tab.getCustomView().getParent()).setOnClickListener(mTabAllClipOnClickListener);//add OnClickListener
                }
            }
        }
        // The first selection is applied by hand because setCurrentItem runs before the listener
        // is added, so onPageSelected does not fire for it.
        setTitleAtPosition(INITIALIZE_PAGE);

        mViewPager.setCurrentItem(INITIALIZE_PAGE);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
    }

    /**
     * Both helpers send intents to QueryDbVideoService; from API 26 they use
     * startForegroundService, which requires the service to call startForeground promptly.
     */
    private void scanVideo() {
        Intent intent = new Intent(mContext, QueryDbVideoService.class);
        intent.setAction("SCAN_MEDIA");
        intent.setPackage(mContext.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }

    }    private void timeLapseVideo() {
        Intent intent = new Intent(mContext, QueryDbVideoService.class);
        intent.setAction("FILE_TO_IMAGE");
        intent.setPackage(mContext.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }

    }


    /**
     * A FragmentPagerAdapter over the three fixed pages, with a side map of live fragments for the
     * host's forwarding methods.
     */
    private class TabPageAdapter extends FragmentPagerAdapter {
        private final static int POSITION_FRAGMENT_MEDIA = 0;
        private final static int POSITION_FRAGMENT_WORKSHOP = 1;
        private final static int POSITION_FRAGMENT_ARTWORK = 2;

        private String[] mTitles = null;

        private int[] mImgResId = null;

        /**
         * Fragments instantiated by this adapter, keyed by position.
         */
        private final SparseArray<Fragment> mFragments = new SparseArray<>();

        /**
         * @param fm        {@link FragmentManager}
         * @param titles    String array for the tab titles
         * @param imgResIds Integer array for the tab images
         */
        private TabPageAdapter(FragmentManager fm, String[] titles, int[] imgResIds) {
            super(fm);
            mTitles = titles;
            mImgResId = imgResIds;
        }

        /**
         * @param position The position that mFragments recorded.
         * @return The fragment that at the position.
         */
        private Fragment getFragment(int position) {
            return mFragments.get(position);
        }

        /**
         * FragmentPagerAdapter only asks for a new fragment when its FragmentManager holds none
         * for that position; any position other than 0 to 2 throws.
         */
        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case POSITION_FRAGMENT_MEDIA:
                    return MediaFragment.newInstance();
                case POSITION_FRAGMENT_WORKSHOP:
                    return WorkShopFragment.newInstance();
                case POSITION_FRAGMENT_ARTWORK:
                    return ArtWorkFragment.newInstance();
                default:
                    throw new RuntimeException("Unknown type");
            }
        }

        /**
         * Is this adapter initialized?
         *
         * @return true if mFragments's size equals to mTitles's length
         * means that all position already initial.
         */
        private boolean isFragmentInitialized() {
            return mFragments.size() == mTitles.length;
        }


        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        /**
         * Recording here rather than in getItem also captures fragments that the FragmentManager
         * restores or reattaches, which do not pass through getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            //Record the current page fragment
            mFragments.put(position, fragment);
            return fragment;
        }

        /**
         * FragmentPagerAdapter detaches the fragment rather than removing it, so it can return
         * through instantiateItem and be recorded again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            //Remove the current page from the record
            super.destroyItem(container, position, object);
            mFragments.remove(position);
        }

        /**
         * Inflated without a parent; the title and icon are read at the same index, so titles and
         * icon ids must line up.
         */
        private View getTabView(Context context, int position) {
            //Inflate layout
            View v = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
            //Textview title
            TextView tv = (TextView) v.findViewById(R.id.news_title);
            tv.setText(mTitles[position]);
            //ImageView icon
            ImageView img = (ImageView) v.findViewById(R.id.imageView);
            img.setImageResource(mImgResId[position]);
            return v;
        }
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Pause runs before resume and currentPosition is updated last, so the pause still
            // targets the old page; switching from 2 to 0 pauses artwork, resumes media, shows the
            // media title, resets export_db_count and leaves only page 0 with a menu.
            onPauseFragment(currentPosition);
            onResumeFragment(position);

            setTitleAtPosition(position);
            invalidateFragmentMenus(position);

            currentPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Casts the host to MainActivity, so this fragment works only inside it; each case also resets
     * one or both tap counters.
     */
    private void setTitleAtPosition(int position) {
        switch (position) {
            case TabPageAdapter.POSITION_FRAGMENT_MEDIA:
                ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.media_clips));
                export_db_count = 0;
                break;
            case TabPageAdapter.POSITION_FRAGMENT_WORKSHOP:
                ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.workshop));
                scan_video_count = 0;
                break;
            case TabPageAdapter.POSITION_FRAGMENT_ARTWORK:
                ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.artwork));
                scan_video_count = 0;
                export_db_count = 0;
                break;
        }
    }

    /**
     * Set all fragments with no OptionsMenu except the position.
     *
     * @param position The position whose fragment shows its options menu.
     */
    private void invalidateFragmentMenus(int position) {

        // Once every page is recorded, only the selected page keeps a menu. Before that,
        // instantiateItem fetches or creates the selected page, which also records it, and only
        // its menu is switched on while the others keep their current setting.
        if (mAdapter.isFragmentInitialized()) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mAdapter.getFragment(i).setHasOptionsMenu(i == position);
            }
        } else {
            Fragment fragment = (Fragment) mAdapter.instantiateItem(mViewPager, position);
            fragment.setHasOptionsMenu(true);
        }
    }

}
