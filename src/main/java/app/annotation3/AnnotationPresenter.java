package app.annotation3;

import android.view.ViewGroup;

import app.annotation.view.AnnotationOverlay;
import app.annotation3.view.ColorListener;
import app.annotation3.view.LineListener;
import app.annotation.view.PathOverlay;
import app.annotation.view.PointerOverlay;
import app.annotation.view.PositionListener;
import app.annotation.view.RotationListener;
import app.annotation.view.ScaleListener;
import app.annotation3.view.SettingListener;
import app.annotation.view.SvgOverlay;
import app.annotation.view.TextListener;
import app.annotation.view.TextOverlay;
import app.call.AppContext;
import app.draw.mode.DrawModeController;
import app.event.codec.EventSource;
import annotation.touch.ModeSource;
import app.layout.LayoutChangeObservable;
import app.settings.Setting;
import app.settings.SettingDefaults;
import app.settings.SettingsInteractor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import l.a.a.f.e.c.q_2;

/**
 * Keeps one overlay map for local annotations and one map per remote sender, built from in-band
 * commands joined with the settings and draw-mode state. Every overlay mutation runs on the
 * scheduler passed to the constructor.
 */
public final class AnnotationPresenter implements AnnotationController
{
	public final ViewGroup container;

	public final l.a.a.b.g scheduler;

	/**
	 * Overlays drawn by the local sender, keyed by annotation id. Lives for the whole presenter
	 * and is emptied only by clearAll.
	 */
	public final Map<AnnotationId.Specific, AnnotationOverlay> annotationViews = new LinkedHashMap();
	/**
	 * One overlay map per remote sender, created lazily the first time that sender's command
	 * arrives.
	 */
	public final Map<SenderId, Map<AnnotationId.Specific, AnnotationOverlay>> annotationViewsBySender =
		new LinkedHashMap();

	public final l.a.a.c.a disposables;

	public AnnotationPresenter(ViewGroup view,
		SettingsInteractor settingsInteractor, EventSource parser, ModeSource eventInterpreter,
		DrawModeController drawingModeSelector, l.a.a.b.g mainScheduler)
	{
		this.container = view;
		this.scheduler = mainScheduler;
		this.disposables = new l.a.a.c.a();

		l.a.a.b.d inBandMessages = parser.getInBandMessages();

		l.a.a.b.d modes = eventInterpreter.loadModes();
		// Only commands whose displayed flag is true pass through; the rest are dropped before
		// they reach any overlay.
		l.a.a.f.e.c.j_2 displayedCommands = new l.a.a.f.e.c.j_2<>(modes, DeleteFlagFilter.instance);
		l.a.a.b.d annotationParameters =
			l.a.a.b.d.n(inBandMessages, new q_2<>(displayedCommands, CommandExtractor.instance));

		// Local annotations share one map, remote senders get a map each
		l.a.a.e.f_2 toInstruction = new l.a.a.e.f_2()
		{
			@Override
			public Object a(Object o)
			{
				AnnotationParameters parameters = (AnnotationParameters) o;
				SenderId senderId = parameters.senderId;
				Instruction instruction;
				if (Objects.equals(senderId, SenderId.Local.INSTANCE))
				{
					instruction = new Instruction(annotationViews, parameters);
				}
				else
				{
					if (!(senderId instanceof SenderId.Remote))
					{
						// A sender that is neither Local nor Remote is rejected rather than given
						// a map.
						throw new f.h();
					}
					Map<SenderId, Map<AnnotationId.Specific, AnnotationOverlay>> bySender = annotationViewsBySender;
					SenderId sender = parameters.senderId;
					Object senderViews = bySender.get(sender);
					// Creating the map here means later commands from the same sender reuse it, so
					// an overlay created by one command can be updated or deleted by the next.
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
		q_2 instructions = new q_2<>(annotationParameters, toInstruction);

		// Commands whose setting index is non-null and non-zero must wait for a Ready settings
		// list. Index 0 and null go through the anchorless path below, so no command takes both
		// paths.
		l.a.a.f.e.c.j_2 anchoredInstructions = new l.a.a.f.e.c.j_2<>(instructions, AnchorFilter.withAnchor);

		l.a.a.b.d state = settingsInteractor.getState();
		l.a.a.f.e.c.j_2 readyStates = new l.a.a.f.e.c.j_2<>(state, SettingsChangedFilter.instance);
		l.a.a.f.b.a.c castToReady = new l.a.a.f.b.a.c<>(SettingsInteractor.State.Ready.class);
		q_2 readyStatesCast = new q_2<>(readyStates, castToReady);
		q_2 settings = new q_2<>(readyStatesCast, new SettingsExtractor<>());

		// Each anchored instruction is paired with the latest settings list. An instruction that
		// arrives before settings are Ready is held until they are.
		l.a.a.b.d pair = AppContext.combineLatest(anchoredInstructions, settings);

		// Drops pairs whose setting index would fall outside the list, so the get in
		// toConfiguration cannot go out of bounds. With three settings, index 3 is dropped and
		// index 2 passes.
		l.a.a.f.e.c.j_2 pairWithSetting = new l.a.a.f.e.c.j_2<>(pair, SettingsCountFilter.instance);

		// Combining with the draw-mode state means a mode change replays the last instruction with
		// the new mode.
		l.a.a.b.d uiState = AppContext.combineLatest(pairWithSetting, drawingModeSelector.getState());

		l.a.a.e.f_2 toConfiguration = new l.a.a.e.f_2()
		{
			@Override
			public Object a(Object o)
			{
				f.j_2 statePair = (f.j_2) o;
				f.j_2 instructionAndSettings = (f.j_2) statePair.n;
				DrawModeController.State drawState = (DrawModeController.State) statePair.o;
				Instruction instruction = (Instruction) instructionAndSettings.n;
				List settingList = (List) instructionAndSettings.o;
				// Standalone drawing always uses a fixed scale
				if (drawState.mode == DrawModeController.Mode.Standalone)
				{
					AnnotationParameters command = instruction.command;
					// Replaces whatever scale the command carried; every other field is copied
					// unchanged.
					AnnotationScale scale = new AnnotationScale(45);
					AnnotationParameters scaledCommand = new AnnotationParameters(command.senderId, command.active,
						command.annotationId, command.delete, command.settingIndex, command.position, command.line,
						scale, command.rotation, command.color, command.text);
					instruction = new Instruction(instruction.map, scaledCommand);
				}
				Map map = instruction.map;
				AnnotationParameters command = instruction.command;
				SettingIndex settingIndex = command.settingIndex;
				AnnotationConfiguration configuration = createConfiguration(AnnotationPresenter.this, command,
					settingIndex != null ? (Setting) settingList.get(settingIndex.index) : null);
				return new f.j_2<>(map, configuration);
			}
		};
		q_2 uiDisplayController = new q_2<>(uiState, toConfiguration);

		l.a.a.f.e.c.j_2 anchorlessUiState = new l.a.a.f.e.c.j_2<>(instructions, AnchorFilter.withoutAnchor);
		l.a.a.e.f_2 anchorlessConfiguration = new l.a.a.e.f_2()
		{
			@Override
			public Object a(Object o)
			{
				Instruction instruction = (Instruction) o;
				AnnotationParameters command = instruction.command;
				SettingIndex settingIndex = command.settingIndex;
				// Index 0 maps to the built-in default setting, which later produces a pointer
				// overlay. A null index leaves the setting null.
				Setting setting = settingIndex != null && settingIndex.index == 0 ? SettingDefaults.DEFAULT : null;
				Map map = instruction.map;
				AnnotationConfiguration configuration = createConfiguration(AnnotationPresenter.this, command, setting);
				return new f.j_2<>(map, configuration);
			}
		};

		l.a.a.b.d configurations =
			l.a.a.b.d.n(uiDisplayController, new q_2<>(anchorlessUiState, anchorlessConfiguration)).o(mainScheduler);

		l.a.a.e.d applyConfiguration = new l.a.a.e.d()
		{
			@Override
			public void a(Object o) throws e.d.a.i_2
			{
				f.j_2 configurationPair = (f.j_2) o;
				Map views = (Map) configurationPair.n;
				AnnotationConfiguration configuration = (AnnotationConfiguration) configurationPair.o;
				if (configuration.delete)
				{
					AnnotationId annotationId = configuration.annotationId;
					if (Objects.equals(annotationId, AnnotationId.All.INSTANCE))
					{
						// Deleting All clears every sender's overlays, not just the map this
						// command belongs to.
						clearAll();
					}
					else if (annotationId instanceof AnnotationId.Specific)
					{
						AnnotationOverlay overlay = (AnnotationOverlay) views.get(annotationId);
						if (overlay != null)
						{
							overlay.remove();
						}
						// The entry is removed even when no overlay existed, so a delete for an
						// unknown id is a no-op.
						views.remove(annotationId);
					}
				}
				else
				{
					AnnotationId annotationId = configuration.annotationId;
					if (annotationId instanceof AnnotationId.Specific)
					{
						AnnotationOverlay overlay = (AnnotationOverlay) views.get(annotationId);
						// On an existing overlay, only non-null fields that the overlay supports
						// are applied; a null field keeps the previous value.
						if (overlay != null)
						{
							AnnotationPosition line = configuration.line;
							if (line != null && overlay instanceof LineListener)
							{
								((LineListener) overlay).updateLine(line);
							}
							Color2 color = configuration.color;
							if (color != null && overlay instanceof ColorListener)
							{
								((ColorListener) overlay).updateColor(color);
							}
							AnnotationScale scale = configuration.scale;
							if (scale != null && overlay instanceof ScaleListener)
							{
								((ScaleListener) overlay).updateScale(scale);
							}
							AnnotationPosition position = configuration.position;
							if (position != null && overlay instanceof PositionListener)
							{
								((PositionListener) overlay).updatePosition(position);
							}
							AnnotationRotation rotation = configuration.rotation;
							if (rotation != null && overlay instanceof RotationListener)
							{
								((RotationListener) overlay).updateRotation(rotation);
							}
							Setting setting = configuration.setting;
							if (setting != null && overlay instanceof SettingListener)
							{
								((SettingListener) overlay).updateSetting(setting);
							}
							AnnotationTextParameters text = configuration.text;
							if (text != null && overlay instanceof TextListener)
							{
								((TextListener) overlay).updateText(text);
							}
							// onFirstUpdate runs only on the first update after creation, never on
							// creation itself.
							if (overlay.firstUpdate)
							{
								overlay.onFirstUpdate();
							}
							overlay.firstUpdate = false;
						}
						else
						{
							AnnotationId.Specific specificId = (AnnotationId.Specific) configuration.annotationId;
							Setting setting = configuration.setting;
							// Creation picks the overlay kind from which fields are present.
							// Setting, position and colour give a pointer or SVG overlay; line and
							// colour give a path; position, colour and text give a text overlay.
							// Any other combination creates nothing.
							if (setting != null && configuration.position != null && configuration.color != null)
							{
								if (Objects.equals(setting, SettingDefaults.DEFAULT))
								{
									views.put(specificId,
										new PointerOverlay(container, configuration.position, configuration.color));
								}
								else
								{
									views.put(specificId, new SvgOverlay(container, configuration.position,
										configuration.color, configuration.scale, configuration.rotation,
										configuration.setting, scheduler));
									// Creating any non-pointer overlay hides the overlay with id 0
									// in every map. Creating a pointer overlay does not.
									resetFirstAnnotation();
								}
							}
							else
							{
								AnnotationPosition line = configuration.line;
								if (line != null)
								{
									Color2 color = configuration.color;
									if (color != null)
									{
										views.put(specificId, new PathOverlay(container, line, color));
										resetFirstAnnotation();
										// Returns so that a command with a line is never also
										// turned into a text overlay.
										return;
									}
								}
								AnnotationPosition position = configuration.position;
								if (position != null)
								{
									Color2 color = configuration.color;
									if (color != null)
									{
										AnnotationTextParameters text = configuration.text;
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
		// The error, complete and subscribe handlers are shared by both subscriptions below.
		l.a.a.e.d onError = l.a.a.f.b.a.e_4;
		l.a.a.e.a onComplete = l.a.a.f.b.a.c;
		l.a.a.e.d onSubscribe = l.a.a.f.b.a.d;
		l.a.a.f.d.f_2 configurationObserver =
			new l.a.a.f.d.f_2<>(applyConfiguration, onError, onComplete, onSubscribe);
		configurations.c(configurationObserver);
		// Tracked so that clear() can dispose it; until then the presenter keeps receiving
		// commands.
		AppContext.addTo(disposables, configurationObserver);

		// On each layout change of the container, every overlay in every map re-lays itself out.
		l.a.a.b.d layoutChangeEvents = new LayoutChangeObservable(view).o(mainScheduler);
		l.a.a.e.d relayout = new l.a.a.e.d()
		{
			@Override
			public void a(Object o)
			{
				for (Map.Entry<AnnotationId.Specific, AnnotationOverlay> entry : annotationViews.entrySet())
				{
					entry.getValue().updateLayout();
				}
				Iterator<Map<AnnotationId.Specific, AnnotationOverlay>> senders =
					annotationViewsBySender.values().iterator();
				while (senders.hasNext())
				{
					Iterator<AnnotationOverlay> overlays = senders.next().values().iterator();
					while (overlays.hasNext())
					{
						overlays.next().updateLayout();
					}
				}
			}
		};
		l.a.a.f.d.f_2 layoutObserver = new l.a.a.f.d.f_2<>(relayout, onError, onComplete, onSubscribe);
		layoutChangeEvents.c(layoutObserver);
		AppContext.addTo(disposables, layoutObserver);
	}

	/**
	 * Copies the command's fields unchanged, apart from taking the setting from the caller. The
	 * presenter argument is not read.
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
	 * Removes every overlay from its view first, then empties both maps, so no overlay is left
	 * attached without an entry that could later remove it.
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
		annotationViewsBySender.clear();
	}

	/**
	 * Hides rather than removes, so the id-0 entry stays in the map and can still be updated or
	 * deleted later.
	 */
	public final void resetFirstAnnotation()
	{
		AnnotationOverlay annotationOverlay = annotationViews.get(new AnnotationId.Specific(0));
		if (annotationOverlay != null)
		{
			annotationOverlay.hide();
		}

		Iterator<Map<AnnotationId.Specific, AnnotationOverlay>> annotationViewsByIterator =
			annotationViewsBySender.values().iterator();
		while(annotationViewsByIterator.hasNext() == true)
		{
			AnnotationOverlay firstOverlay = annotationViewsByIterator.next().get(new AnnotationId.Specific(0));
			if (firstOverlay != null)
			{
				firstOverlay.hide();
			}
		}
	}

	@Override
	public void clear() {
		clearAll();
		disposables.d();
	}

	/**
	 * Variant 0 accepts instructions with a non-zero setting index; variant 1 accepts a null or
	 * zero index. Together they split every instruction exactly once. Any other variant throws.
	 */
	public static final class AnchorFilter<T> implements l.a.a.e.g
	{
		public static final AnchorFilter withAnchor = new AnchorFilter(0);

		public static final AnchorFilter withoutAnchor = new AnchorFilter(1);

		public final int variant;

		public AnchorFilter(int variant)
		{
			this.variant = variant;
		}

		@Override
		public final boolean a(Object o)
		{
			if (variant != 0)
			{
				if (variant != 1)
				{
					throw null;
				}
				SettingIndex settingIndex = ((Instruction) o).command.settingIndex;
				return settingIndex == null || settingIndex.index == 0;
			}
			SettingIndex settingIndex = ((Instruction) o).command.settingIndex;
			return settingIndex != null && settingIndex.index != 0;
		}
	}

	/**
	 * Pairs a command with the overlay map it must act on. Equality compares the map by content.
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
	 * The resolved form of a command that the observer applies. A null field means leave it
	 * unchanged on update, or that it is absent on creation.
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
		public final AnnotationTextParameters text;

		public AnnotationConfiguration(SenderId senderId, AnnotationId annotationId, boolean delete, Setting setting,
			AnnotationPosition position, AnnotationPosition line, AnnotationScale scale,
			AnnotationRotation rotation, Color2 color, AnnotationTextParameters text)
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
			// Scale and rotation add their raw value instead of a hash code.
			result = (result + (scale != null ? scale.value : 0)) * 31;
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

	public static final class CommandExtractor<T, R> implements l.a.a.e.f_2
	{
		public static final CommandExtractor instance = new CommandExtractor();

		@Override
		public Object a(Object o)
		{
			return ((AnnotationCommand) o).parameters;
		}
	}

	public static final class SettingsExtractor<T, R> implements l.a.a.e.f_2
	{
		@Override
		public final Object a(Object o)
		{
			return ((SettingsInteractor.State.Ready) o).settings;
		}
	}

	public static final class SettingsCountFilter<T> implements l.a.a.e.g
	{
		public static final SettingsCountFilter instance = new SettingsCountFilter();

		@Override
		public boolean a(Object o)
		{
			f.j_2 pair = (f.j_2) o;
			Instruction instruction = (Instruction) pair.n;
			List settings = (List) pair.o;
			SettingIndex settingIndex = instruction.command.settingIndex;
			// A null index fails here, although the anchor filter has already excluded null on
			// this path.
			return settingIndex != null && settings.size() > settingIndex.index;
		}
	}

	public static final class SettingsChangedFilter<T> implements l.a.a.e.g<T>
	{
		public static final SettingsChangedFilter instance = new SettingsChangedFilter<>();

		@Override
		public final boolean a(T state)
		{
			return state instanceof SettingsInteractor.State.Ready;
		}
	}

	public static final class DeleteFlagFilter<T> implements l.a.a.e.g
	{
		public static final DeleteFlagFilter instance = new DeleteFlagFilter();

		@Override
		public boolean a(Object o)
		{
			return ((AnnotationCommand) o).displayed;
		}
	}
}
