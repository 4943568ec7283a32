/*
 * Turns annotation parameters into overlay views inside a container and keeps those views in sync.
 * Parameters come from two sources merged together: in-band messages, and mode commands whose
 * displayed flag is set. Each parameter set is bound to the view map of its sender. Instructions
 * with a nonzero resource id wait for ready settings and the draw-mode state. All other
 * instructions resolve their setting directly. Both kinds of configuration are then applied on the
 * main scheduler, where they create, update or delete overlays, and a separate layout subscription
 * calls update on every overlay.
 */
package app.annotation3;

import android.view.ViewGroup;

import app.annotation.view.AnnotationOverlay;
import app.annotation.view.CommandListener;
import app.annotation.view.PositionListener;
import app.annotation.view.PathOverlay;
import app.annotation.view.PointerOverlay;
import app.annotation.view.PositionChangeListener;
import app.annotation.view.RotationListener;
import app.annotation.view.ScaleListener;
import app.annotation.view.ItemListener;
import app.annotation.view.SvgOverlay;
import app.annotation.view.TextListener;
import app.annotation.view.TextOverlay;
import app.draw.mode.DrawModeController;
import app.event.codec.EventSource;
import annotation.touch.TouchHandler;
import app.layout.LayoutChangeObservable;
import app.settings.Setting;
import app.settings.SettingDefaults;
import app.settings.SettingsInteractor;

import com.caverock.androidsvg.SVGParseException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.internal.functions.Functions;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;

/**
 * clear() removes every overlay and then disposes both subscriptions the constructor opens.
 */
public final class AnnotationPresenter implements Clearable
{
	public final ViewGroup container;

	public final Scheduler scheduler;

	/**
	 * Holds the overlays for parameters whose sender is SenderId.Empty, keyed by specific id;
	 * LinkedHashMap keeps creation order for clearAll and relayout iteration.
	 */
	public final Map<AnnotationId.Specific, AnnotationOverlay> annotationViews = new LinkedHashMap();
	/**
	 * Holds one map per remote sender, created on that sender's first parameters, so the same
	 * annotation id from two senders addresses two different overlays; only clearAll drops these
	 * maps.
	 */
	public final Map<SenderId, Map<AnnotationId.Specific, AnnotationOverlay>> annotationViewsBySender =
		new LinkedHashMap();

	/**
	 * Holds the configuration subscription and the layout subscription so clear() can stop both.
	 */
	public final CompositeDisposable disposables;

	/**
	 * Subscribes at once, so events are applied as soon as the sources emit; every create, update
	 * and remove of an overlay runs on mainScheduler because both streams are observed on it.
	 */
	public AnnotationPresenter(ViewGroup view,
		SettingsInteractor settingsInteractor, EventSource parser, TouchHandler.ModeSource eventInterpreter,
		DrawModeController drawingModeSelector, Scheduler mainScheduler)
	{
		this.container = view;
		this.scheduler = mainScheduler;
		this.disposables = new CompositeDisposable();

		Observable inBandMessages = parser.getInBandMessages();

		Observable modes = eventInterpreter.loadModes();
		// Keeps only commands whose displayed flag is true, then unwraps them to their parameters.
		Observable displayedCommands = modes.filter(DeleteFlagFilter.instance);
		// Both sources are interleaved in arrival order; nothing here orders one ahead of the
		// other.
		Observable annotationParameters =
			Observable.merge(inBandMessages, displayedCommands.map(CommandExtractor.instance));

		// Local annotations share one map, remote senders get a map each
		Function toInstruction = new Function()
		{
			@Override
			public Object apply(Object o)
			{
				AnnotationParameters parameters = (AnnotationParameters) o;
				SenderId senderId = parameters.senderId;
				Instruction instruction;
				if (Objects.equals(senderId, SenderId.Empty.INSTANCE))
				{
					instruction = new Instruction(annotationViews, parameters);
				}
				else
				{
					// A sender that is neither Empty nor Remote throws here, which ends the
					// configuration stream with an error.
					if (!(senderId instanceof SenderId.Remote))
					{
						throw new NoWhenBranchMatchedException();
					}
					Map<SenderId, Map<AnnotationId.Specific, AnnotationOverlay>> bySender = annotationViewsBySender;
					SenderId sender = parameters.senderId;
					Object senderViews = bySender.get(sender);
					// A sender's first message creates its map; later messages from an equal
					// sender reuse it.
					if (senderViews == null)
					{
						senderViews = new LinkedHashMap<>();
						((Map) bySender).put(sender, senderViews);
					}
					Map map = (Map) senderViews;
					instruction = new Instruction(map, parameters);
				}
				return instruction;
			}
		};
		Observable instructions = annotationParameters.map(toInstruction);

		// Only instructions whose resourceId is present and nonzero go down the settings path;
		// AnchorFilter.withoutAnchor takes exactly the rest.
		Observable anchoredInstructions = instructions.filter(AnchorFilter.withAnchor);

		Observable state = settingsInteractor.getState();
		// Non-ready states are dropped, so the cast on the next line cannot fail.
		Observable readyStates = state.filter(SettingsChangedFilter.instance);
		Observable readyStatesCast = readyStates.cast(SettingsInteractor.State.Ready.class);
		Observable settings = readyStatesCast.map(new SettingsExtractor<>());

		// combineLatest emits nothing until both streams have emitted; after that, each new
		// settings list re-emits the latest instruction, so that instruction is applied again
		// against the new settings.
		Observable pair = Observable.combineLatest(anchoredInstructions, settings, Pair::new);

		// Drops ids outside the list, e.g. resourceId 3 with 3 settings fails because 3 > 3 is
		// false, so the get in toConfiguration stays in bounds.
		Observable pairWithSetting = pair.filter(SettingsCountFilter.instance);

		// A change of draw mode likewise re-emits the latest instruction and settings pair.
		Observable uiState = Observable.combineLatest(pairWithSetting, drawingModeSelector.getState(), Pair::new);

		Function toConfiguration = new Function()
		{
			@Override
			public Object apply(Object o)
			{
				Pair statePair = (Pair) o;
				Pair instructionAndSettings = (Pair) statePair.getFirst();
				DrawModeController.ModeState drawState = (DrawModeController.ModeState) statePair.getSecond();
				Instruction instruction = (Instruction) instructionAndSettings.getFirst();
				List settingList = (List) instructionAndSettings.getSecond();
				// Standalone drawing always uses a fixed scale
				if (drawState.writeMode == DrawModeController.WriteMode.Standalone)
				{
					AnnotationParameters command = instruction.command;
					AnnotationScale scale = new AnnotationScale(45);
					// Every field is copied unchanged except scale.
					AnnotationParameters scaledCommand = new AnnotationParameters(command.senderId, command.isLocal,
						command.annotationId, command.delete, command.resourceId, command.position, command.line,
						scale, command.rotation, command.color, command.text);
					instruction = new Instruction(instruction.map, scaledCommand);
				}
				Map map = instruction.map;
				AnnotationParameters command = instruction.command;
				ResourceId settingIndex = command.resourceId;
				// resourceId is non-null here because SettingsCountFilter removed null ids; its
				// value is a position in the settings list.
				AnnotationConfiguration configuration = createConfiguration(AnnotationPresenter.this, command,
					settingIndex != null ? (Setting) settingList.get(settingIndex.value) : null);
				return new Pair<>(map, configuration);
			}
		};
		Observable uiDisplayController = uiState.map(toConfiguration);

		Observable anchorlessUiState = instructions.filter(AnchorFilter.withoutAnchor);
		Function anchorlessConfiguration = new Function()
		{
			@Override
			public Object apply(Object o)
			{
				Instruction instruction = (Instruction) o;
				AnnotationParameters command = instruction.command;
				ResourceId settingIndex = command.resourceId;
				// Id 0 resolves to the default setting, which later creates a PointerOverlay; a
				// null id leaves setting null, so only a path or text overlay can be created, or
				// an existing overlay updated.
				Setting setting = settingIndex != null && settingIndex.value == 0 ? SettingDefaults.DEFAULT : null;
				Map map = instruction.map;
				AnnotationConfiguration configuration = createConfiguration(AnnotationPresenter.this, command, setting);
				return new Pair<>(map, configuration);
			}
		};

		// observeOn makes applyConfiguration run on mainScheduler for both paths.
		Observable configurations =
			Observable.merge(uiDisplayController, anchorlessUiState.map(anchorlessConfiguration)).observeOn(mainScheduler);

		Consumer applyConfiguration = new Consumer()
		{
			@Override
			public void accept(Object o) throws SVGParseException
			{
				Pair configurationPair = (Pair) o;
				Map views = (Map) configurationPair.getFirst();
				AnnotationConfiguration configuration = (AnnotationConfiguration) configurationPair.getSecond();
				if (configuration.delete)
				{
					AnnotationId annotationId = configuration.annotationId;
					// An Empty annotation id deletes the overlays of every map, local and remote,
					// not just the instruction's map.
					if (Objects.equals(annotationId, AnnotationId.Empty.INSTANCE))
					{
						clearAll();
					}
					else if (annotationId instanceof AnnotationId.Specific)
					{
						// A specific id is removed only from this sender's map; an unknown id
						// changes nothing.
						AnnotationOverlay overlay = (AnnotationOverlay) views.get(annotationId);
						if (overlay != null)
						{
							overlay.remove();
						}
						views.remove(annotationId);
					}
				}
				else
				{
					AnnotationId annotationId = configuration.annotationId;
					// A non-delete configuration whose id is not Specific is ignored.
					if (annotationId instanceof AnnotationId.Specific)
					{
						// For an existing overlay, each non-null field goes to whichever listener
						// interface the overlay implements; fields it has no listener for are
						// skipped.
						AnnotationOverlay overlay = (AnnotationOverlay) views.get(annotationId);
						if (overlay != null)
						{
							// The line value goes to onPosition, while position below goes to
							// onPositionChanged.
							AnnotationPosition line = configuration.line;
							if (line != null && overlay instanceof PositionListener)
							{
								((PositionListener) overlay).onPosition(line);
							}
							Color2 color = configuration.color;
							if (color != null && overlay instanceof CommandListener)
							{
								((CommandListener) overlay).onCommand(color);
							}
							AnnotationScale scale = configuration.scale;
							if (scale != null && overlay instanceof ScaleListener)
							{
								((ScaleListener) overlay).onScale(scale);
							}
							AnnotationPosition position = configuration.position;
							if (position != null && overlay instanceof PositionChangeListener)
							{
								((PositionChangeListener) overlay).onPositionChanged(position);
							}
							AnnotationRotation rotation = configuration.rotation;
							if (rotation != null && overlay instanceof RotationListener)
							{
								((RotationListener) overlay).onRotation(rotation);
							}
							Setting setting = configuration.setting;
							if (setting != null && overlay instanceof ItemListener)
							{
								((ItemListener) overlay).onItem(setting);
							}
							TextParameters text = configuration.text;
							if (text != null && overlay instanceof TextListener)
							{
								((TextListener) overlay).onText(text);
							}
							// An overlay that the update changed is redrawn once, then its flag is
							// cleared; creation itself never goes through here.
							if (overlay.enabled)
							{
								overlay.refresh();
							}
							overlay.enabled = false;
						}
						else
						{
							AnnotationId.Specific specificId = (AnnotationId.Specific) configuration.annotationId;
							Setting setting = configuration.setting;
							// A setting without position or color does not stop creation; it falls
							// through to the path and text checks below.
							if (setting != null && configuration.position != null && configuration.color != null)
							{
								if (Objects.equals(setting, SettingDefaults.DEFAULT))
								{
									views.put(specificId,
										new PointerOverlay(container, configuration.position, configuration.color));
								}
								else
								{
									// Scale and rotation may be null here; they are passed through
									// as given.
									views.put(specificId, new SvgOverlay(container, configuration.position,
										configuration.color, configuration.scale, configuration.rotation,
										configuration.setting, scheduler));
									// Creating any non-pointer overlay brings the overlay with id 0 to the front
									// in every map. Creating a pointer overlay does not.
									resetFirstAnnotation();
								}
							}
							else
							{
								// A path needs both a line and a color; the return skips the text
								// check, so a configuration with a line and a color never also
								// creates text.
								AnnotationPosition line = configuration.line;
								if (line != null)
								{
									Color2 color = configuration.color;
									if (color != null)
									{
										views.put(specificId, new PathOverlay(container, line, color));
										resetFirstAnnotation();
										return;
									}
								}
								AnnotationPosition position = configuration.position;
								if (position != null)
								{
									Color2 color = configuration.color;
									if (color != null)
									{
										// Text needs position, color and text, with scale
										// optional; if none of the three creation shapes match, no
										// overlay is stored and the id stays absent.
										TextParameters text = configuration.text;
										if (text != null)
										{
											views.put(specificId,
												new TextOverlay(container, position, color, configuration.scale, text));
											resetFirstAnnotation();
										}
									}
								}
							}
						}
					}
				}
			}
		};
		// The error and complete handlers are shared by both subscriptions below.
		Consumer<Throwable> onError = Functions.ON_ERROR_MISSING;
		Action onComplete = Functions.EMPTY_ACTION;
		// Keeping the disposable lets clear() stop further configurations from being applied.
		disposables.add(configurations.subscribe(applyConfiguration, onError, onComplete));

		// Layout events come from the container and are moved onto mainScheduler like the
		// configurations.
		Observable layoutChangeEvents = new LayoutChangeObservable(view).observeOn(mainScheduler);
		Consumer relayout = new Consumer()
		{
			@Override
			public void accept(Object o)
			{
				// The event value is ignored; each layout change updates every overlay in the
				// local map and in all sender maps.
				for (Map.Entry<AnnotationId.Specific, AnnotationOverlay> entry : annotationViews.entrySet())
				{
					entry.getValue().update();
				}
				Iterator<Map<AnnotationId.Specific, AnnotationOverlay>> senders =
					annotationViewsBySender.values().iterator();
				while (senders.hasNext())
				{
					Iterator<AnnotationOverlay> overlays = senders.next().values().iterator();
					while (overlays.hasNext())
					{
						overlays.next().update();
					}
				}
			}
		};
		disposables.add(layoutChangeEvents.subscribe(relayout, onError, onComplete));
	}

	/**
	 * Copies every parameter field except isLocal and resourceId, putting the resolved setting,
	 * possibly null, in place of resourceId.
	 */
	public static final AnnotationConfiguration createConfiguration(AnnotationPresenter presenter,
		AnnotationParameters bundle, Setting setting)
	{
		return new AnnotationConfiguration(bundle.senderId, bundle.annotationId,
			bundle.delete, setting, bundle.position,
			bundle.line, bundle.scale,
			bundle.rotation, bundle.color,
			bundle.text);
	}

	/**
	 * Removes each overlay from the view before dropping the maps, so a later message from a known
	 * remote sender gets a fresh map.
	 */
	public final void clearAll() {
		Iterator<AnnotationOverlay> annotationOverlays = annotationViews.values().iterator();
		while(annotationOverlays.hasNext() == true)
		{
			AnnotationOverlay overlay = annotationOverlays.next();
			overlay.remove();
		}
		annotationViews.clear();

		Iterator<Map<AnnotationId.Specific, AnnotationOverlay>> senderIterator =
			annotationViewsBySender.values().iterator();
		while(senderIterator.hasNext() == true)
		{
			Iterator<AnnotationOverlay> collectionIterator = senderIterator.next().values().iterator();
			while(collectionIterator.hasNext() == true)
			{
				AnnotationOverlay overlay = collectionIterator.next();
				overlay.remove();
			}
		}
		// Inner sender maps are not emptied one by one; dropping the outer map discards them.
		annotationViewsBySender.clear();
	}

	/**
	 * Brings to the front rather than removes, so the id-0 entry stays in the map and can still be
	 * updated or deleted later.
	 */
	public final void resetFirstAnnotation()
	{
		// Only id 0 is looked up, first in the local map.
		AnnotationOverlay annotationOverlay = annotationViews.get(new AnnotationId.Specific(0));
		if (annotationOverlay != null)
		{
			annotationOverlay.bringToFront();
		}

		// The same id-0 lookup is repeated for every remote sender's map.
		Iterator<Map<AnnotationId.Specific, AnnotationOverlay>> annotationViewsByIterator =
			annotationViewsBySender.values().iterator();
		while(annotationViewsByIterator.hasNext() == true)
		{
			AnnotationOverlay firstOverlay = annotationViewsByIterator.next().get(new AnnotationId.Specific(0));
			if (firstOverlay != null)
			{
				firstOverlay.bringToFront();
			}
		}
	}

	/**
	 * Once disposed, later configuration and layout events are no longer applied, while the maps
	 * stay usable but empty.
	 */
	@Override
	public void clear() {
		clearAll();
		disposables.dispose();
	}

	/**
	 * The two shared instances are complements: withAnchor keeps non-null, nonzero resource ids
	 * and withoutAnchor keeps null or 0, so every instruction takes exactly one path.
	 */
	public static final class AnchorFilter<T> implements Predicate
	{
		public static final AnchorFilter withAnchor = new AnchorFilter(0);

		public static final AnchorFilter withoutAnchor = new AnchorFilter(1);

		public final int variant;

		public AnchorFilter(int variant)
		{
			this.variant = variant;
		}

		@Override
		public final boolean test(Object o)
		{
			if (variant != 0)
			{
				if (variant != 1)
				{
					// Any other variant throws a NullPointerException, since throw null throws
					// one.
					throw null;
				}
				ResourceId settingIndex = ((Instruction) o).command.resourceId;
				return settingIndex == null || settingIndex.value == 0;
			}
			ResourceId settingIndex = ((Instruction) o).command.resourceId;
			return settingIndex != null && settingIndex.value != 0;
		}
	}

	/**
	 * Pairs a parameter set with the view map it targets, so the map choice made per sender
	 * travels with the parameters through both streams.
	 */
	public static final class Instruction
	{
		public final Map<AnnotationId.Specific, AnnotationOverlay> map;
		public final AnnotationParameters command;

		public Instruction(Map<AnnotationId.Specific, AnnotationOverlay> map, AnnotationParameters command)
		{
			this.map = map;
			this.command = command;
		}

		/**
		 * Maps compare by content, so instructions for different senders whose maps hold equal
		 * entries, such as two empty maps, compare equal when their commands do.
		 */
		@Override
		public boolean equals(Object message)
		{
			if (this != message)
			{
				if (message instanceof Instruction)
				{
					Instruction other = (Instruction) message;
					if (Objects.equals(map, other.map) && Objects.equals(command, other.command))
					{
						return true;
					}
				}
				return false;
			}
			return true;
		}

		@Override
		public int hashCode()
		{
			// The hash includes the map's contents, so it changes as overlays are added to or
			// removed from that map.
			int result = (map != null ? map.hashCode() : 0) * 31;
			return result + (command != null ? command.hashCode() : 0);
		}

		@Override
		public String toString()
		{
			return "Instruction(map=" + map + ", command=" + command + ")";
		}
	}

	/**
	 * Holds the resolved values applied to one overlay; a null field means the value was not given
	 * and is neither forwarded nor used for creation.
	 */
	public static final class AnnotationConfiguration
	{
		public final SenderId senderId;
		public final AnnotationId annotationId;
		public final boolean delete;
		public final Setting setting;
		public final AnnotationPosition position;
		public final AnnotationPosition line;
		public final AnnotationScale scale;
		public final AnnotationRotation rotation;
		public final Color2 color;
		public final TextParameters text;

		public AnnotationConfiguration(SenderId senderId, AnnotationId annotationId, boolean delete, Setting setting,
			AnnotationPosition position, AnnotationPosition line, AnnotationScale scale,
			AnnotationRotation rotation, Color2 color, TextParameters text)
		{
			this.senderId = senderId;
			this.annotationId = annotationId;
			this.delete = delete;
			this.setting = setting;
			this.position = position;
			this.line = line;
			this.scale = scale;
			this.rotation = rotation;
			this.color = color;
			this.text = text;
		}

		@Override
		public int hashCode()
		{
			int result = (senderId != null ? senderId.hashCode() : 0) * 31;
			result = (result + (annotationId != null ? annotationId.hashCode() : 0)) * 31;
			result = (result + (delete ? 1 : 0)) * 31;
			result = (result + (setting != null ? setting.hashCode() : 0)) * 31;
			result = (result + (position != null ? position.hashCode() : 0)) * 31;
			result = (result + (line != null ? line.hashCode() : 0)) * 31;
			// Scale and rotation contribute their numeric fields directly, while equals compares
			// them with Objects.equals; each step multiplies by 31 and overflow wraps as int
			// arithmetic does.
			result = (result + (scale != null ? scale.percentage : 0)) * 31;
			result = (result + (rotation != null ? rotation.value : 0)) * 31;
			result = (result + (color != null ? color.hashCode() : 0)) * 31;
			return result + (text != null ? text.hashCode() : 0);
		}

		@Override
		public boolean equals(Object o)
		{
			if (this != o)
			{
				if (o instanceof AnnotationConfiguration)
				{
					AnnotationConfiguration other = (AnnotationConfiguration) o;
					if (Objects.equals(senderId, other.senderId) && Objects.equals(annotationId, other.annotationId)
						&& delete == other.delete && Objects.equals(setting, other.setting)
						&& Objects.equals(position, other.position) && Objects.equals(line, other.line)
						&& Objects.equals(scale, other.scale) && Objects.equals(rotation, other.rotation)
						&& Objects.equals(color, other.color) && Objects.equals(text, other.text))
					{
						return true;
					}
				}
				return false;
			}
			return true;
		}

		@Override
		public String toString()
		{
			return "AnnotationConfiguration(senderId=" + senderId + ", annotationId=" + annotationId
				+ ", delete=" + delete + ", setting=" + setting + ", position=" + position
				+ ", line=" + line + ", scale=" + scale + ", rotation=" + rotation
				+ ", color=" + color + ", text=" + text + ")";
		}
	}

	/**
	 * Unwraps a command to its parameters; the shared instance is used on the displayed-command
	 * stream.
	 */
	public static final class CommandExtractor<T, R> implements Function
	{
		public static final CommandExtractor instance = new CommandExtractor();

		@Override
		public Object apply(Object o)
		{
			return ((AnnotationCommand) o).parameters;
		}
	}

	/**
	 * Unlike the other helpers it has no shared instance; the constructor creates one for the
	 * ready-state stream.
	 */
	public static final class SettingsExtractor<T, R> implements Function
	{
		@Override
		public final Object apply(Object o)
		{
			return ((SettingsInteractor.State.Ready) o).settings;
		}
	}

	/**
	 * Rejects a null resource id and any index not below the settings list size.
	 */
	public static final class SettingsCountFilter<T> implements Predicate
	{
		public static final SettingsCountFilter instance = new SettingsCountFilter();

		@Override
		public boolean test(Object o)
		{
			Pair pair = (Pair) o;
			Instruction instruction = (Instruction) pair.getFirst();
			List settings = (List) pair.getSecond();
			ResourceId settingIndex = instruction.command.resourceId;
			return settingIndex != null && settings.size() > settingIndex.value;
		}
	}

	/**
	 * Passes only Ready states, so the Ready cast that follows is always valid.
	 */
	public static final class SettingsChangedFilter<T> implements Predicate<T>
	{
		public static final SettingsChangedFilter instance = new SettingsChangedFilter<>();

		@Override
		public final boolean test(T state)
		{
			return state instanceof SettingsInteractor.State.Ready;
		}
	}

	/**
	 * Tests the command's displayed flag, not its delete flag.
	 */
	public static final class DeleteFlagFilter<T> implements Predicate
	{
		public static final DeleteFlagFilter instance = new DeleteFlagFilter();

		@Override
		public boolean test(Object o)
		{
			return ((AnnotationCommand) o).displayed;
		}
	}
}
