/*
 * Shows a paged list of nearby surveys, or of favourite surveys or venues depending on the type
 * argument, with a search box, a filter dialog and a map overlay of venues. getSurveys builds a
 * request from the activity's last location, the search text and the dialog's order, distance and
 * venue-type choices. Its handler fills the shared data list, which ListAdapter renders together
 * with the loadingMore, errorDescription and noResultsMessage state. Scrolling to the last row
 * asks for the next page while hasMore holds. On the map, getMapVenues asks for venues in the
 * visible region, skipping ids already loaded, and addMarkers builds their markers off the UI
 * thread. onCreateView must have run before getSurveys or the filter dialog's save, since both use
 * views it assigns.
 */
package uk.co.calreno.letyano.fragments.mainfragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.MainActivity;
import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.VenueDetailActivity;
import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.FilterDialog;
import uk.co.calreno.letyano.lib.RestClient;
import uk.co.calreno.letyano.models.RequestError;
import uk.co.calreno.letyano.models.Survey;
import uk.co.calreno.letyano.models.SurveyModels.ModelManager;
import uk.co.calreno.letyano.models.SurveyModels.Reward;
import uk.co.calreno.letyano.models.SurveyModels.SurveyMaster;
import uk.co.calreno.letyano.models.SurveyModels.Venue;
import uk.co.calreno.letyano.models.User;
import uk.co.calreno.letyano.models.VenueTypeItem;

/**
 * The host activity calls onLocationUpdated through the listener interface so a load that waited
 * for a location can be retried.
 */
public class SurveysFragment extends Fragment implements Constants.LocationListener {
    /**
     * Arguments key under which newInstance stores the view type.
     */
    public static final String ARG_TYPE = "arg_type";
    /**
     * Only this type gets the options menu; any type other than the two favourite types is
     * requested from the surveys endpoint.
     */
    public static final int TYPE_SURVEYS = 0;
    public static final int TYPE_AVAILABLE = 1;
    public static final int TYPE_REDEEMED = 2;
    public static final int TYPE_EXPIRED = 3;
    public static final int TYPE_FAVOURITE_SURVEYS = 4;
    public static final int TYPE_FAVOURITE_VENUES = 5;

    /**
     * Page number last reported by the server; the scroll listener pre-increments it to request
     * the next page.
     */
    private int currentPage;
    /**
     * Stays 0, the surveys type, when the fragment has no arguments.
     */
    private int viewType;
    /**
     * Server-supplied text for the no-results row; if null, the row says "No Surveys".
     */
    private String noResultsMessage;
    /**
     * Text of the last failed request; getSurveys clears it at each start so an old error is not
     * shown over a new load.
     */
    private String errorDescription;
    private View viewFilterIsOn;
    /**
     * Null means nothing has loaded yet, so the adapter shows a loading or error row; an empty
     * list means the server found no results.
     */
    private ArrayList<SurveyMaster> data;
    /**
     * Venues already placed on the map; their ids go out as exclusions so a camera move fetches
     * only new venues.
     */
    private ArrayList<Venue> mapData;
    /**
     * Resolves a clicked info window back to its venue; rebuilt after each page 1 map reset.
     */
    private HashMap<Marker,Venue> markers;
    /**
     * Gate for infinite scroll; false after an empty page, a no-results reply or a failure, and
     * set true again by pull-to-refresh.
     */
    private boolean hasMore = true;
    private ListView listView;
    /**
     * Search text sent with the last survey request; closing the search box compares against it to
     * decide whether to reload.
     */
    private String prevSearchText;
    private ListAdapter adapter;
    private GoogleMap mapView;
    /**
     * Set by the camera-change listener; while it is null getMapVenues sends no request at all.
     */
    private VisibleRegion mapVisibleRegion;
    private SwipeRefreshLayout swipe_layout;
    private FrameLayout mainView, mapContainer;
    private FloatingActionButton btn_map, btn_search;
    /**
     * Created once and reused by both loaders; it stays until a location turns up and something
     * dismisses it.
     */
    private Snackbar locationSnackbar;
    private EditText edit_search;
    private OnSurveyListener mListener;
    private FilterDialog filterDialog;

    public SurveysFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SurveysFragment.
     */
    public static SurveysFragment newInstance(int type) {
        // The type travels in the arguments bundle so a fragment recreated by the system keeps it.
        SurveysFragment fragment = new SurveysFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args!=null){
            viewType = args.getInt(ARG_TYPE);
        }
        // Only the main surveys list adds the map and filter menu items.
        setHasOptionsMenu(viewType==TYPE_SURVEYS);

        // Saving the dialog reloads page 1 of whichever view is showing, map or list; it reads
        // mapContainer, so it depends on onCreateView having run.
        filterDialog = new FilterDialog(getActivity(), new FilterDialog.SaveListener() {
            @Override
            public void onOptionsSaved() {
                Constants.addAnalyticsHit(getActivity(), "Actions", "Button Press", "Filter Surveys");
                if(mapContainer.getVisibility()==View.VISIBLE){
                    getMapVenues(1);
                } else {
                    getSurveys(1);
                }
            }
        });
    }

    /**
     * Closes and empties the search box before reloading, so the reload is sent with no search
     * filter.
     */
    public void resetGetSurveys(){
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
        // clear search box
        edit_search.setText("");
        edit_search.setVisibility(View.GONE);
        btn_search.setImageDrawable(getResources().getDrawable(R.drawable.searchicon));
        // reload
        getSurveys(1);
    }

    /**
     * Sends one page request; page 1 also clears the list so the adapter falls back to its loading
     * row.
     */
    public void getSurveys(final int page){
        Location currentLocation = getCurrentLocation();

        errorDescription = null;

        // With no location yet nothing is sent; the snackbar stays up and onLocationUpdated calls
        // back here once a fix arrives.
        if(currentLocation == null){
            if(locationSnackbar==null){
                locationSnackbar = Snackbar.make(mainView, "We can't find your current location, surveys will be loaded when this becomes available", Snackbar.LENGTH_INDEFINITE);

            }
            locationSnackbar.show();
            return;
        } else {
            if(locationSnackbar!=null){
                locationSnackbar.dismiss();
            }
        }
        // Data is cleared before the init check below, so page 1 shows the loading row even while
        // waiting for the activity.
        if(page == 1){
            data = null;
            adapter.notifyDataSetChanged();
        }

        // Until the activity reports it has initialised, the request is skipped; a later call such
        // as a visibility change or location update sends it.
        if(!((MainActivity)getActivity()).hasInited) {
            Log.d("LetYaNo", "Waiting for app to init");
            return;
        }
        // Set before the request so further scroll callbacks do not ask for the same page again.
        adapter.loadingMore = true;

        // get from server
        CreateaResponseHandler handler = new CreateaResponseHandler(getActivity()) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);
                try {
                    swipe_layout.setRefreshing(false);
                    // When "data" holds an object rather than the survey array, it is read as a
                    // no-results reply; getString throws if no_results_msg is absent, and that is
                    // caught below.
                    if(jsonObject.optJSONObject("data")!=null&&jsonObject.getJSONObject("data").optString("no_results_msg")!=null){
                        noResultsMessage = jsonObject.getJSONObject("data").getString("no_results_msg");
                        hasMore = false;
                        // Page 1 gets an empty list rather than null, so the adapter shows the
                        // no-results row instead of a loading row.
                        if(page==1){
                            data = new ArrayList<>();
                        }
                    } else {
                        ArrayList<SurveyMaster> newData = new ModelManager<SurveyMaster>().hydrateArray(jsonObject, "data", SurveyMaster.class);
                        // Page 1 replaces the list; later pages append, unless the list was
                        // cleared meanwhile, in which case the page becomes the whole list.
                        if(page==1||data==null){
                            data = newData;
                        } else {
                            data.addAll(newData);
                        }
                        currentPage=jsonObject.getInt("current_page");
                        // Paging ends at the first empty page; for example, if page 3 returns no
                        // items, hasMore turns false and scrolling stops asking.
                        hasMore = newData.size() > 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both branches and after a parse error, clearing the footer and
                // redrawing the list.
                adapter.setLoadingMore(false);
            }
            @Override
            public void onFail(RequestError error){
                Log.d("MS","Request failed");
                // With data still null, getView shows this text in the single error row. The
                // loading footer goes; paging stops until page 1 is loaded again, as retrying here
                // would make the list's next layout ask for the failed page at once.
                errorDescription = error.error;
                hasMore = false;
                adapter.setLoadingMore(false);
            }
        };
        // Coordinates are sent as decimal strings from the same location checked above.
        RequestParams params = new RequestParams();
        params.put("page",String.valueOf(page));
        params.put("lat",String.valueOf(currentLocation.getLatitude()));
        params.put("lng",String.valueOf(currentLocation.getLongitude()));
        boolean filterOn = false;

        // Recorded whether or not it is empty, so closing an empty box does not trigger a needless
        // reload.
        prevSearchText = edit_search.getText().toString();
        if(edit_search.getText().length()>0){
            filterOn=true;
            params.put("filter_str",edit_search.getText().toString());
        }

        // Starts from the user's default order; a dialog choice replaces it, and the filter
        // indicator lights only when it differs. For example, default "distance" with Popular
        // chosen gives "popularity" and filterOn true.
        String order = User.getDefaultOrder(getActivity());
        String defaultOrder = order;
        if(filterDialog!=null&&filterDialog.orderByRow!=null){
            if(filterDialog.orderByRow.getSelectedOption() == R.id.option_distance){
                order = "distance";
            }else if(filterDialog.orderByRow.getSelectedOption() == R.id.option_popular){
                order = "popularity";
            }else if(filterDialog.orderByRow.getSelectedOption() == R.id.option_reward){
                order =  "value";
            }
            if(!order.equals(defaultOrder)){
                filterOn=true;
            }
        }

        Constants.addAnalyticsHit(getActivity(), "Surveys", "Sort By", order);
        params.put("order", order);

        // Distance and venue-type filters apply only once the dialog has initialised; the list
        // always sends 0 as the minimum distance.
        if(filterDialog!=null&&filterDialog.hasInited){
            if(!filterDialog.distanceSliderRow.noFilter) {
                filterOn=true;
                params.put("filter_min_dist", "0");
                params.put("filter_max_dist", filterDialog.distanceSliderRow.selectedMaxValue);
                Constants.addAnalyticsHit(getActivity(), "Venues", "Filter By", "Max Distance "+filterDialog.distanceSliderRow.selectedMaxValue+"km");
            }
            int index = 0;
            // Each chosen venue type becomes an indexed field, filter_venue_type_id[0],
            // filter_venue_type_id[1] and so on; any selection turns the indicator on.
            for (Integer id : filterDialog.selectedOptions) {
                filterOn=true;
                params.put("filter_venue_type_id[" + index++ + "]", String.valueOf(id));
            }
        } else {
            Log.d("LetYaNo", "Filter dialog null");
        }

        setFilterIsOn(filterOn);

        // Favourite surveys and favourite venues use GET endpoints; every other type posts to
        // "surveys" with the same fields.
        if(viewType==TYPE_FAVOURITE_SURVEYS){
            RestClient.get(getActivity(), "favourite-surveys", params, handler, false);
        } else if(viewType==TYPE_FAVOURITE_VENUES) {
            RestClient.get(getActivity(), "favourite-venues", params, handler, false);
        } else {
            RestClient.post(getActivity(), "surveys", params, handler, false);
        }
    }

    /**
     * Read from the activity each time the dialog opens, so the dialog shows the latest list.
     */
    private ArrayList<VenueTypeItem> getVenueTypeItems() {
        return ((MainActivity)getActivity()).getVenueTypeItems();
    }

    /**
     * Page 1 wipes loaded venues, the marker lookup and the map before the location check; other
     * page numbers append to what is already loaded.
     */
    private void getMapVenues(final int page){
        if(page==1){
            mapData = null;
            markers = null;
            mapView.clear();
        }

        Location currentLocation = getCurrentLocation();

        if(currentLocation==null) {
            if(locationSnackbar == null) {
                locationSnackbar = Snackbar.make(mainView, "We can't find your current location, venues will be loaded when this becomes available", Snackbar.LENGTH_INDEFINITE);
            }
            locationSnackbar.show();
            return;
        } else {
            if(locationSnackbar!=null){
                locationSnackbar.dismiss();
            }
        }

        // get from server
        CreateaResponseHandler handler = new CreateaResponseHandler(getActivity()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(response);
                try {
                    // Venues are read from the "venues" array; only the newly returned ones get
                    // markers, since earlier ones are already on the map.
                    ArrayList<Venue> newData = new ModelManager<Venue>().hydrateArray(response.getJSONArray("venues"), Venue.class);
                    if(page==1||mapData==null){
                        mapData = newData;
                    } else {
                        mapData.addAll(newData);
                    }
                    Log.d("LetYaNo", "Got "+newData.size()+" venues to map");
                    addMarkers(newData);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Also redraws the list adapter even though this request does not change the list.
                adapter.setLoadingMore(false);
            }
        };
        RequestParams params = new RequestParams();
        params.put("lat",String.valueOf(currentLocation.getLatitude()));
        params.put("lng",String.valueOf(currentLocation.getLongitude()));

        // Nothing is requested until a camera change has recorded the region; the camera listener
        // then calls with page 2, so its results are appended.
        if(mapVisibleRegion!=null) {
            if(mapVisibleRegion!=null){
                LatLngBounds bounds = mapVisibleRegion.latLngBounds;
                params.put("lat_sw", String.valueOf(bounds.southwest.latitude));
                params.put("lng_sw", String.valueOf(bounds.southwest.longitude));
                params.put("lat_ne", String.valueOf(bounds.northeast.latitude));
                params.put("lng_ne", String.valueOf(bounds.northeast.longitude));

                // Loaded venues are excluded by id; with three venues loaded the request carries
                // exclude_venue_ids[0] through exclude_venue_ids[2].
                if(mapData!=null){
                    int index = 0;
                    for(Venue venue : mapData){
                        params.put("exclude_venue_ids["+index++ +"]", String.valueOf(venue.id));
                    }
                }
            }

            if(filterDialog!=null&&filterDialog.hasInited){
                if(!filterDialog.distanceSliderRow.noFilter) {
                    // Unlike the list request, the map sends the slider's chosen minimum as well
                    // as its maximum.
                    params.put("filter_min_dist", filterDialog.distanceSliderRow.selectedMinValue);
                    params.put("filter_max_dist", filterDialog.distanceSliderRow.selectedMaxValue);
                }
                int index = 0;
                for (Integer id : filterDialog.selectedOptions) {
                    params.put("filter_venue_type_id[" + index++ + "]", String.valueOf(id));
                }
            } else {
                Log.d("LetYaNo", "Filter dialog null");
            }

            // The last flag passed to RestClient is true only for a page 1 load.
            RestClient.post(getActivity(), "surveys-map", params, handler, (page == 1));
        }
    }

    /**
     * The flag and star icon flip before the request is sent, and the new state picks
     * favourite-venue or unfavourite-venue followed by the venue id.
     */
    private void favouriteVenue(final ImageButton button_favourite, final SurveyMaster option) {
        option.favourite_venue = !option.favourite_venue;
        button_favourite.setImageDrawable(getResources().getDrawable((option.favourite_venue ? R.drawable.starfilled : R.drawable.staroutline)));

        CreateaResponseHandler handler = new CreateaResponseHandler(getActivity()) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);
                // Reads the already flipped flag, so the analytics label matches the action just
                // sent.
                Constants.addAnalyticsHit(getActivity(), "Venue", option.favourite_venue?"Favourite":"Unfavourite", String.valueOf(option.venue_id));
            }
        };

        RequestParams params = new RequestParams();
        RestClient.put(getActivity(), (option.favourite_venue?"favourite-venue/":"unfavourite-venue/")+option.venue_id, params, handler);
    }

    /**
     * Same flow as favouriteVenue, keyed on the survey id and the app-survey favourite flag.
     */
    private void favouriteSurvey(final ImageButton button_favourite, final SurveyMaster option) {
        option.favourite_app_survey = !option.favourite_app_survey;
        button_favourite.setImageDrawable(getResources().getDrawable((option.favourite_app_survey ? R.drawable.starfilled : R.drawable.staroutline)));

        CreateaResponseHandler handler = new CreateaResponseHandler(getActivity()) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);
            }
        };

        RequestParams params = new RequestParams();
        RestClient.put(getActivity(), (option.favourite_app_survey ?"favourite-app-survey/":"unfavourite-app-survey/")+option.survey_id, params, handler);
    }

    /**
     * Shows the marker that tells the user results are narrowed by search, order or filters.
     */
    private void setFilterIsOn(boolean filterIsOn){
        viewFilterIsOn.setVisibility(filterIsOn?View.VISIBLE:View.GONE);
    }

    /**
     * Wires the list, search, map and filter controls; the map itself arrives later through
     * getMapAsync.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mainView = (FrameLayout) inflater.inflate(R.layout.fragment_surveys, container, false);

        swipe_layout = mainView.findViewById(R.id.swipe_layout);
        // The built-in spinner is hidden at once because the list shows its own loading row;
        // hasMore is reset because a failure may have turned paging off.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipe_layout.setRefreshing(false);
                hasMore = true;
                getSurveys(1);
            }
        });
        btn_map = mainView.findViewById(R.id.btn_map);
        FloatingActionButton btn_filter = mainView.findViewById(R.id.btn_filter);
        btn_search = mainView.findViewById(R.id.btn_search);
        edit_search = mainView.findViewById(R.id.edit_search);
        // The Search action on the keyboard runs a page 1 load; getSurveys reads the box text
        // itself.
        edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                            // hide keyboard
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);


                            // run search
                            getSurveys(1);

                            handled = true;
                        }
                        return handled;
                    }
                });
        viewFilterIsOn = mainView.findViewById(R.id.view_filter_on);

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the button while the box is open closes and empties it, reloading only
                // if the last request carried search text; for example, a last search of "pizza"
                // now empty reloads, while a last search of "" does not.
                if(edit_search.getVisibility()==View.VISIBLE){
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
                    // clear text
                    edit_search.setText("");
                    edit_search.setVisibility(View.GONE);
                    btn_search.setImageDrawable(getResources().getDrawable(R.drawable.searchicon));
                    if(prevSearchText!=null&&!prevSearchText.equals(edit_search.getText().toString())){
                        getSurveys(1);
                    }
                } else {
                    // Opening the box swaps the icon to close and asks for the soft keyboard.
                    edit_search.setVisibility(View.VISIBLE);
                    edit_search.requestFocus();
                    btn_search.setImageDrawable(getResources().getDrawable(R.drawable.closeicon));
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit_search, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        // Showing the map hides the search button and loads page 1 of venues; hiding it clears
        // every marker.
        btn_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mapContainer.getVisibility()==View.VISIBLE) {
                    btn_map.setImageDrawable(getResources().getDrawable(R.drawable.map_icon));
                    mapContainer.setVisibility(View.GONE);
                    btn_search.setVisibility(View.VISIBLE);
                    mapView.clear();
                } else {
                    btn_map.setImageDrawable(getResources().getDrawable(R.drawable.list_icon));
                    mapContainer.setVisibility(View.VISIBLE);
                    btn_search.setVisibility(View.GONE);
                    getMapVenues(1);
                    centreMap();
                }
            }
        });
        // Venue types are refreshed from the activity before each showing of the dialog.
        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterDialog.setVenueTypeItems(getVenueTypeItems());
                filterDialog.show();
            }
        });

        listView = mainView.findViewById(R.id.list_view);
        adapter = new ListAdapter(getActivity(),R.layout.row_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // loading, error and footer rows have no survey behind them
                if(data == null || position >= data.size()){
                    return;
                }
                SurveyMaster option = data.get(position);
                mListener.onSurveyChosen(option);
            }
        });
        // When the last visible row is the last row, the next page is asked for; for example,
        // first 10, visible 5 and total 15 meet the test.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                int lastItem = firstVisibleItem + visibleItemCount;
                if(lastItem == totalItemCount){
                    if(!hasMore) {
                        return;
                    } else {
                        if(adapter.loadingMore){
                            return;
                        } else {
                            // Marked loading before the call so the next scroll callback returns
                            // early instead of requesting the same page.
                            adapter.setLoadingMore(true);
                            getSurveys(++currentPage);
                        }
                    }
                }
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // mapView stays null until this callback runs, and the camera, info-window and click
        // listeners are attached only here.
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapView = googleMap;
                mapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Returning null keeps the default window frame and uses getInfoContents
                        // for the inside.
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.map_info_view, null);

                        TextView text_title = view.findViewById(R.id.text_title);
                        text_title.setText(marker.getTitle());

                        return view;
                    }
                });
                mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Each camera move records the new visible region and fetches venues
                        // there, excluding ids already on the map.
                        mapVisibleRegion = mapView.getProjection().getVisibleRegion();
                        getMapVenues(2);
                    }
                });
                mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Looks the venue up by marker identity in the lookup filled by
                        // addMarkers.
                        Venue venue = markers.get(marker);
                        startActivity(VenueDetailActivity.getIntent(getActivity(), venue));

                    }
                });
            }
        });

        mapContainer = mainView.findViewById(R.id.map_container);
        // Hidden until a survey request works out whether any filter is active.
        setFilterIsOn(false);
        return mainView;
    }

    /**
     * Returns from the map to the list as the map button does, clearing markers; it does nothing
     * if the map is already hidden.
     */
    public void goBackToSurveysView() {
        if(mapContainer.getVisibility()==View.VISIBLE) {
            btn_map.setImageDrawable(getResources().getDrawable(R.drawable.map_icon));
            mapContainer.setVisibility(View.GONE);
            btn_search.setVisibility(View.VISIBLE);
            mapView.clear();
        }
    }

    /**
     * Removes the nested map fragment with the view; commitAllowingStateLoss lets this run even
     * after the state has been saved.
     */
    @Override
    public void onDestroyView() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.map);
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
        super.onDestroyView();
    }

    /**
     * Asks the activity for its last location and, as a side effect, dismisses the location
     * snackbar once one exists.
     */
    private Location getCurrentLocation(){
        Location location = ((MainActivity) getActivity()).getLastLocation();
        if(location!=null&&locationSnackbar!=null){
            locationSnackbar.dismiss();
        }
        return location;
    }

    /**
     * Each time the page becomes visible it reloads page 1, but only once mainView exists; before
     * onCreateView there is nothing to fill.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            if(mainView!=null){
                getSurveys(1);
            }
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host activity must implement OnSurveyListener, or attaching throws.
        if (context instanceof OnSurveyListener) {
            mListener = (OnSurveyListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Reloads when nothing is loaded or a load is still waiting on location, shown by the visible
     * snackbar; otherwise it only refreshes the location, which clears the snackbar.
     */
    @Override
    public void onLocationUpdated() {
        Log.d("LetYaNo", "Called location update");
        if(data==null||(locationSnackbar!=null&&locationSnackbar.isShown())){
            getSurveys(1);
        } else {
            getCurrentLocation();
        }
    }

    /**
     * Callbacks the host activity must provide; in this fragment only onSurveyChosen is called,
     * from a list row click.
     */
    public interface OnSurveyListener {
        public void onSurveyChosen(SurveyMaster option);
        public void onRewardChosen(Reward reward);
        public void onShowMap();
    }

    /**
     * Row count and rows come from the fragment's data field rather than the ArrayAdapter's own
     * item store.
     */
    public class ListAdapter extends ArrayAdapter<ArrayList<Survey>>{

        /**
         * True while a page request is out; it adds a loading footer row and blocks further scroll
         * paging.
         */
        public boolean loadingMore = false;

        public ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            // With nothing loaded or an empty list there is always one row for loading, error or
            // no results; otherwise one extra footer row while loading, so 20 items and a pending
            // page give 21.
            if(data == null||data.size()==0){
                return 1;
            }
            return data.size() + (loadingMore?1:0);
        }

        /**
         * Notifies so the footer row appears or disappears right away.
         */
        public void setLoadingMore(boolean loadingMore){
            this.loadingMore = loadingMore;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row;

            // Before any data, a recorded error replaces the loading row.
            if(data == null){
                if(errorDescription == null) {
                    row = getLoadingView();
                }else{
                    row = View.inflate(getContext(), R.layout.row_error, null);
                    TextView text_error = row.findViewById(R.id.text_error);
                    text_error.setText(errorDescription);
                }
            } else {
                // Positions past the data are the footer: a loading row while loading, otherwise a
                // no-more-results row or, for an empty list, the no-results text.
                if(position >= data.size()) {
                    if(loadingMore){
                        row = getLoadingView();
                    } else if(data.size()>0) {
                        row = View.inflate(getContext(), R.layout.row_no_more_results, null);
                    } else {
                        row = View.inflate(getContext(), R.layout.row_no_results, null);
                        TextView text_no_results = row.findViewById(R.id.text_no_results);
                        text_no_results.setText(noResultsMessage==null?"No Surveys":noResultsMessage);
                    }
                } else {
                    final SurveyMaster option = data.get(position);

                    final ImageView image, venue_logo;
                    final TextView text_title, text_venue, text_distance;
                    final ImageButton button_favourite;

                    // convertView is not reused, so each call inflates a fresh row and its
                    // listeners.
                    row = View.inflate(getContext(), R.layout.row_survey, null);

                    image = row.findViewById(R.id.image);
                    venue_logo = row.findViewById(R.id.venue_logo);

                    text_title = row.findViewById(R.id.text_title);
                    text_venue = row.findViewById(R.id.text_venue);
                    text_distance = row.findViewById(R.id.text_distance);
                    button_favourite = row.findViewById(R.id.button_favourite);

                    // The star on a row toggles the venue favourite for that row's survey.
                    button_favourite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            favouriteVenue(button_favourite, option);
                        }
                    });
                    button_favourite.setImageDrawable(getResources().getDrawable((option.favourite_venue ? R.drawable.starfilled : R.drawable.staroutline)));

                    text_title.setText(option.getRewardTitle());
                    text_venue.setText(option.venue_name);
                    text_distance.setText(option.getDistanceAwayDisplay());
                    // ImageLoader fills both images asynchronously after the row is returned.
                    ImageLoader.getInstance().displayImage(option.getListingImage(), image);
                    ImageLoader.getInstance().displayImage(option.venue_logo, venue_logo);

                }
            }

            return row;
        }

        private View getLoadingView() {
            return View.inflate(getContext(), R.layout.row_loading, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_surveys, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu item toggles the map like the floating button but leaves the button icons and
        // search button as they are.
        if (id == R.id.action_map) {
            if(mapContainer.getVisibility()==View.VISIBLE){
                mapContainer.setVisibility(View.GONE);
                mapView.clear();
            } else {
                Constants.addAnalyticsHit(getActivity(), "Actions", "Button Press", "Show Map");
                mapContainer.setVisibility(View.VISIBLE);
                getMapVenues(1);
                centreMap();
            }
            return true;
        } else if(id == R.id.action_filter){
            Constants.addAnalyticsHit(getActivity(), "Actions", "Button Press", "Show Filter");
            filterDialog.setVenueTypeItems(getVenueTypeItems());
            filterDialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the marker lookup if page 1 reset it and adds a marker for each newly loaded venue.
     * Each venue's bitmap is made on its own thread, and the marker is added back on the UI thread
     * as the Maps API requires.
     */
    public synchronized void addMarkers(ArrayList<Venue> newVenues) {
        // Created only after page 1 reset it, so markers added before a camera move can still be
        // resolved by an info-window click.
        if(markers==null) markers = new HashMap<>();
        final HashMap<Marker,Venue> lookup = markers;
        // Each venue gets its own thread to build its bitmap and marker options.
        if(newVenues!=null&&newVenues.size()!=0){
            for(final Venue item : newVenues){
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bmp = Constants.getMapBitmap(item.getLargeLogoForMap());
                        final MarkerOptions option = new MarkerOptions().position(new LatLng(item.latitude,item.longitude)).icon(BitmapDescriptorFactory.fromBitmap(bmp)).title(item.venue_name);
                        // Posted through the fragment's view, which outlives a detach. A marker
                        // from before a page 1 reset is dropped with the lookup it was made for.
                        mainView.post(new Runnable() {
                            @Override
                            public void run() {
                                if(lookup==markers) markers.put(mapView.addMarker(option), item);
                            }
                        });
                    }
                });
                thread.start();
            }
        }
    }

    private void centreMap(){
        // no location yet, nothing to centre on
        if(getCurrentLocation() == null){
            return;
        }
        LatLng latLng = new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude());

        Log.d("LetYaNo", "Centering map to: "+getCurrentLocation().getLatitude()+", "+getCurrentLocation().getLongitude());

        // Zoom 13 centres on the user; this camera move fires the camera-change listener, which
        // then loads venues for the new region.
        mapView.setMyLocationEnabled(true);
        mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
    }

}
